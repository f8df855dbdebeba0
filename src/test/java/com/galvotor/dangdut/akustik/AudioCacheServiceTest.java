/*
 * Exercises the audio cache end to end under Robolectric. Each test gets the AudioCache through
 * the service's binder and serves audio from Host's loopback HTTP server. It then drives started
 * intents and the main looper with runUntil. It checks the cache's state, the files on disk and
 * the local broadcasts sent by the service and the loader. Each broadcast is recorded as one
 * string: its action without the package prefix, its source URI and its filename. Gates hold a
 * download in the middle of its body, so that cancelling and file switching can be tested while it
 * runs.
 */
package com.galvotor.dangdut.akustik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The prefix of the extra keys that broadcasts carry and that intents are given.
	 */
	private static final String EXTRA = "com.galvotor.dangdut.akustik.extra.";
	/**
	 * A small body that each test writes into the cache and then reads back byte for byte.
	 */
	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	private final Host host = new Host();
	private final List<String> broadcasts = new ArrayList<>();
	private AudioCache cache;

	@Before
	public void bind() {
		IntentFilter filter = new IntentFilter();
		// Every broadcast the tests wait on, each registered with the package prefix added in
		// front.
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
				"AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
			filter.addAction("com.galvotor.dangdut.akustik." + action);
		}
		// Broadcasts that carry the default category only match a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// substring(29) strips the 29-character package prefix together with its dot,
				// leaving for example AudioCache.broadcast.DOWNLOADED. A missing extra prints as
				// null.
				broadcasts.add(intent.getAction().substring(29) + " " + intent.getStringExtra(EXTRA + "FROM_URI")
						+ " " + intent.getStringExtra(EXTRA + "FILENAME"));
			}
		}, filter);
		// This is the instance Host keeps, so later host.service calls in the same test reach the
		// same object.
		AudioCacheService service = host.service(AudioCacheService.class);
		// Binding yields a ServiceBinder, from which the test takes the AudioCache and calls it
		// directly.
		cache = ((ServiceBinder<AudioCache>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void downloadsIntoCacheThenAnswersAlreadyInCacheThenDeletes() throws Exception {
		String url = host.serve("/song.mp3", 200, "audio/mpeg", AUDIO, null);
		cache.switchFile("downloads");
		// The request is accepted at once. The download itself completes later, while runUntil
		// pumps.
		assertTrue(cache.download(url));
		File file = new File(cache.getFilePath(url));
		// Waits until the record file named by switchFile has been written. The DOWNLOADED
		// broadcast is expected by then.
		host.runUntil(() -> host.app.getFileStreamPath("downloads").exists());
		assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED " + url + " null"));
		assertTrue(cache.isCached(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

		// Asking again for a URL that is already cached is answered with ALREADY_IN_CACHE instead
		// of a second fetch.
		assertTrue(cache.download(url));
		host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE " + url + " null"));
		// Nothing is downloading, so the service has left the foreground.
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

		assertTrue(cache.deleteCachedFile(url));
		host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.DELETED " + url + " null"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void htmlAnswerEndsInErrorWithNoCachedFile() throws Exception {
		String url = host.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), null);
		cache.download(url);
		// An HTML content type ends the item in ERROR even with status 200, and no file is kept.
		host.runUntil(() -> cache.getItem(url).status == CacheItem.CacheStatus.ERROR);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// 200000 zero bytes, half of them sent at once, so the download stays in progress until
		// the gate opens.
		String url = host.serve("/slow.mp3", 200, "audio/mpeg", new byte[200000], gate);
		cache.download(url);
		host.runUntil(() -> cache.getItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
		cache.cancelDownload(url);
		// A single round delivers the cancel before the server sends the rest of the body.
		host.runUntil(() -> true);
		gate.countDown();
		// Once the body ends, the item settles as CANCELLED and both the final and the temporary
		// file are gone.
		host.runUntil(() -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(new File(cache.getTempPath(url)).exists());
	}

	@Test
	public void switchFileAndBackKeepsItemsAndRecordsLateDownloadInItsOwnFile() throws Exception {
		String first = host.serve("/first.mp3", 200, "audio/mpeg", AUDIO, null);
		CountDownLatch gate = new CountDownLatch(1);
		String late = host.serve("/late.mp3", 200, "audio/mpeg", AUDIO, gate);
		cache.switchFile("one");
		cache.download(first);
		host.runUntil(() -> cache.isCached(first));
		cache.download(late);
		// late is held in the middle of its download while the cache switches to another file.
		host.runUntil(() -> cache.getItem(late).status == CacheItem.CacheStatus.DOWNLOADING);

		cache.switchFile("two");
		// Switching replaces the items held in memory with those of the new file, so first is no
		// longer known.
		assertFalse(cache.containsItem(first));
		gate.countDown();
		host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED " + late + " null"));
		// The late download completes after the switch and is not recorded in two, the file now in
		// use.
		assertFalse(cache.isCached(late));

		// With null registered for one, switching back reads it from its file, and that sends
		// LOADED.
		AudioCacheService.registerMap("one", null);
		cache.switchFile("one");
		host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.LOADED null one"));
		assertTrue(cache.isCached(first));
		// The late download was recorded under one, the file it started under.
		assertTrue(cache.isCached(late));
		// Switching away from two saved it as well.
		assertTrue(host.app.getFileStreamPath("two").exists());
	}

	@Test
	public void firstSwitchKeepsItemsCachedBeforeIt() throws Exception {
		String url = host.serve("/early.mp3", 200, "audio/mpeg", AUDIO, null);
		cache.download(url);
		host.runUntil(() -> cache.isCached(url));
		// A map of capacity 10 with one completed entry, written under the name the first switch
		// will load.
		AudioCacheMap stored = new AudioCacheMap(10, null);
		stored.setCompleted("http://host/stored.mp3", true);
		AudioCacheSaver.writeFile(host.app, "stored", stored);
		cache.switchFile("stored");
		host.runUntil(() -> broadcasts.contains("AudioCache.broadcast.LOADED null stored"));
		// Items cached before any file was chosen survive the first switch and sit beside the
		// loaded ones.
		assertTrue(cache.isCached(url));
		assertTrue(cache.isCached("http://host/stored.mp3"));
	}

	@Test
	public void mergeAndDeleteTakesOverOtherFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setCompleted("http://host/other.mp3", true);
		AudioCacheSaver.writeFile(host.app, "other", other);
		cache.switchFile("main");
		// Takes the other file's entries into the current map, then removes that file and its
		// registered map.
		cache.mergeAndDelete("other");
		host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
		assertTrue(cache.isCached("http://host/other.mp3"));
		assertNull(AudioCacheService.findMap("other"));
		// The cache and the map registered for main hold the same item.
		assertEquals(cache.getItem("http://host/other.mp3"), AudioCacheService.findMap("main").getItem("http://host/other.mp3"));
	}

	@Test
	public void downloadIntentWithAutoplaySendsItsPendingIntent() throws Exception {
		String url = host.serve("/autoplay.mp3", 200, "audio/mpeg", AUDIO, null);
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// Starts the service the way an outside caller would, with the download action and the
		// autoplay extras, instead of going through the binder.
		host.app.startService(new Intent("com.galvotor.dangdut.akustik.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// Done once Robolectric records a broadcast with action play, which is expected when the
		// download completes.
		host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void mapDropsLeastRecentlyUsedItemAndItsFilePastCapacity() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2. The listener records the URL and the completed flag of each evicted item.
		AudioCacheMap map = new AudioCacheMap(2, (fromUrl, path, done) -> deleted.add(fromUrl + " " + done));
		// Only b gets a real file, so the test can see eviction delete it.
		File file = new File(map.getFilePath("http://host/b.mp3"));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		map.setCompleted("http://host/a.mp3", true);
		map.setCompleted("http://host/b.mp3", true);
		// This lookup counts as a use of a, which leaves b as the least recently used entry.
		assertTrue(map.isCached("http://host/a.mp3"));
		// A third entry goes past capacity 2 and evicts b. runUntil waits because the deletion is
		// seen only later.
		map.setStatus("http://host/c.mp3", CacheItem.CacheStatus.QUEUED);
		host.runUntil(() -> !deleted.isEmpty());
		assertEquals("[http://host/b.mp3 true]", deleted.toString());
		assertFalse(file.exists());
		assertTrue(map.contains("http://host/a.mp3") && map.contains("http://host/c.mp3"));
	}

	@Test
	public void loaderReportsMissingAndUnreadableFiles() throws Exception {
		// A file that exists but does not hold a cache, so it can be told apart from a missing
		// one.
		Files.write(host.app.getFileStreamPath("garbled").toPath(), "not a cache".getBytes());
		for (String name : new String[] {"missing", "garbled"}) {
			host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name));
		}
		// Waits for exactly two broadcasts, then expects them in the order the loads were started.
		host.runUntil(() -> broadcasts.size() == 2);
		assertEquals("[AudioCacheLoader.broadcast.FILE_NOT_FOUND null missing, AudioCacheLoader.broadcast.ERROR null garbled]",
				broadcasts.toString());
		// A failed load registers no map.
		assertNull(AudioCacheService.findMap("garbled"));
	}
}
