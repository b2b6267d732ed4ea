/*
 * Holds a playlist's twelve metadata strings and its tracks, and offers two ways to produce one:
 * PlaylistLoader reads or writes the properties form, and PlaylistExpander builds one from
 * parallel string arrays. Both keep a volatile state changed through a synchronized moveTo that
 * never leaves CANCELLED, so a cancel from another thread outlasts later progress.
 */
package com.lanvifen;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks.
 *
 * A saved playlist is a properties file in the app's files folder: "timestamp" (when it was
 * saved), one key a metadata field, "tracks" (the count) and, for track N, "track.N.title",
 * "track.N.description", "track.N.location" and "track.N.trackType".
 */
public class Playlist {

	public String id = "";
	public String name = "";
	public String author = "";
	public String description = "";
	public String link = "";
	public String imageUrl = "";
	public String category = "";
	public String options = "";
	public String basePath = "";
	public String fileExtension = "";
	public String defaultTitle = "";
	public String defaultTrackType = "";
	/**
	 * Final list: the expander and the loader add to it in place rather than replacing it.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Property keys in the same order as fieldValues and setFieldValues; all three must change
	 * together, since read and write match them by index.
	 */
	private static final String[] FIELDS = {"id", "name", "author", "description", "link", "imageUrl", "category",
			"options", "basePath", "fileExtension", "defaultTitle", "defaultTrackType"};

	String[] fieldValues() {
		return new String[] {id, name, author, description, link, imageUrl, category, options, basePath,
				fileExtension, defaultTitle, defaultTrackType};
	}

	void setFieldValues(String[] v) {
		id = v[0]; name = v[1]; author = v[2]; description = v[3]; link = v[4]; imageUrl = v[5]; category = v[6];
		options = v[7]; basePath = v[8]; fileExtension = v[9]; defaultTitle = v[10]; defaultTrackType = v[11];
	}

	/**
	 * Reads a saved playlist (constructed without one) or writes one (constructed with it). The
	 * managers set state to CANCELLED from the main thread; a read that sees it stops and leaves it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist read was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() { return state == LoaderState.PENDING; }
		public boolean isRunning() { return state == LoaderState.RUNNING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed() { return state == LoaderState.FAILED; }

		/** Moves on to s unless the loader was cancelled meanwhile. */
		private synchronized void moveTo(LoaderState s) {
			// Once CANCELLED, neither DONE nor FAILED can overwrite it, so callers see the cancel
			// even when the work finished.
			if (state != LoaderState.CANCELLED)
				state = s;
		}

		/**
		 * @throws java.io.FileNotFoundException when no playlist is saved under the name
		 */
		public void read(Context context, String fileName) throws IOException {
			moveTo(LoaderState.RUNNING);
			// Catches a cancel made before read started, leaving playlist unchanged.
			if (isCancelled())
				return;
			// openFileInput throws FileNotFoundException, an IOException, when no such file
			// exists; the catch below marks FAILED and rethrows it.
			try (InputStream in = context.openFileInput(fileName)) {
				Properties properties = new Properties();
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				Playlist read = new Playlist();
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++)
					values[i] = properties.getProperty(FIELDS[i], "");
				read.setFieldValues(values);
				// A missing count means no tracks; a non-number throws NumberFormatException,
				// reported as the wrapped IOException below.
				int count = Integer.parseInt(properties.getProperty("tracks", "0"));
				// Keys are numbered from 0, so tracks=3 reads track.0 to track.2, and a missing
				// key gives an empty string; a cancel stops the loop early, yet the shorter list
				// is still stored below with the state left CANCELLED.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = new AudioItem();
					item.title = properties.getProperty("track." + i + ".title", "");
					item.description = properties.getProperty("track." + i + ".description", "");
					item.location = properties.getProperty("track." + i + ".location", "");
					item.trackType = properties.getProperty("track." + i + ".trackType", "");
					read.tracks.add(item);
				}
				// A missing timestamp makes parseLong throw NumberFormatException, so a file
				// without one is rejected as not a saved playlist.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				playlist = read;
				moveTo(LoaderState.DONE);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			} catch (RuntimeException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Not a saved playlist: " + fileName, e);
			}
		}

		/**
		 * Returns the playlist from the last completed read, or the one given to the constructor;
		 * null if neither. The context is not used.
		 */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Saves the playlist under the name, stamped with the current time.
		 */
		public void write(Context context, String fileName) throws IOException {
			moveTo(LoaderState.RUNNING);
			Properties properties = new Properties();
			// A null metadata value is stored as an empty string; track fields are stored as they
			// are and must not be null, since Properties rejects null values.
			String[] values = playlist.fieldValues();
			for (int i = 0; i < FIELDS.length; i++)
				properties.setProperty(FIELDS[i], values[i] != null ? values[i] : "");
			properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				AudioItem item = playlist.tracks.get(i);
				properties.setProperty("track." + i + ".title", item.title);
				properties.setProperty("track." + i + ".description", item.description);
				properties.setProperty("track." + i + ".location", item.location);
				properties.setProperty("track." + i + ".trackType", item.trackType);
			}
			timestamp = System.currentTimeMillis();
			properties.setProperty("timestamp", String.valueOf(timestamp));
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				properties.store(writer, null);
				writer.flush();
				moveTo(LoaderState.DONE);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name, the metadata set on its fields, and tracks made
	 * from string arrays.
	 */
	public static class PlaylistExpander extends Playlist {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() { return state == State.PENDING; }
		public boolean isRunning() { return state == State.RUNNING; }
		public boolean isCancelled() { return state == State.CANCELLED; }

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		private synchronized void moveTo(State s) {
			if (state != State.CANCELLED)
				state = s;
		}

		private static String entry(String[] values, int i, String fallback) {
			// Missing arrays, short arrays, null entries and empty strings all give the fallback:
			// with a titles array of length 2, the third file gets defaultTitle.
			String value = (values != null && i < values.length) ? values[i] : null;
			return (value == null || value.length() == 0) ? fallback : value;
		}

		/**
		 * One track a file: its location is basePath plus the file, plus fileExtension when the file
		 * has none; an empty title or track type takes defaultTitle or defaultTrackType.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Each call appends to the same list; calling again after build adds to the expander
			// but not to the playlist already built.
			moveTo(State.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem item = new AudioItem();
				String file = files[i];
				// Only the part after the last '/' is checked for a dot: with fileExtension "mp3",
				// "audio/intro" becomes "audio/intro.mp3", "v1.0/intro" is extended too, and
				// "intro.ogg" stays as is.
				String fileName = file.substring(file.lastIndexOf('/') + 1);
				if (fileName.indexOf('.') < 0 && fileExtension != null && fileExtension.length() > 0)
					file += fileExtension.startsWith(".") ? fileExtension : "." + fileExtension;
				// With basePath "media/" this gives "media/audio/intro.mp3"; a null basePath adds
				// nothing, and no separator is inserted, so basePath must end with one when
				// needed.
				item.location = (basePath != null ? basePath : "") + file;
				item.title = entry(titles, i, defaultTitle);
				item.description = entry(descriptions, i, "");
				item.trackType = entry(trackTypes, i, defaultTrackType);
				tracks.add(item);
			}
			return this;
		}

		/**
		 * @return the new playlist, or null once cancelled
		 */
		public Playlist build() {
			if (isCancelled())
				return null;
			Playlist playlist = new Playlist();
			// The result is a plain Playlist with the same metadata and the same AudioItem
			// objects, since addAll copies references; the expander's state is not carried over.
			playlist.setFieldValues(fieldValues());
			playlist.tracks.addAll(tracks);
			moveTo(State.DONE);
			return playlist;
		}
	}
}
