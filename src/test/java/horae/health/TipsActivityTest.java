/*
 * Runs the tips screen against a local TipsServer that serves tips.tsv and an image folder from a
 * temporary directory, with the JVM's HTTP proxy pointed at it so the app's requests land there.
 * Tests wait for background downloads by polling and idling the main looper. They check the first
 * page of tips and the saved Tips.json that a later start reads offline, the detail page, refresh
 * and load more, the no-network toast, and StorageFileUtil's sizes and files.
 */
package horae.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import horae.health.util.StorageFileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import tipsserver.TipsServer;

/** Runs the Tips screen against the stand-in tips server in stubs/, reached through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private HttpServer server;
	private TipsActivity activity;
	private ListView lvTips;

	@Before
	public void startServer() throws Exception {
		// Storage must read as mounted for Tips.json to be saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeTips(19);
		writePicture(new File(serverFolder.newFolder("image"), "p.png"));
		// Port 0 lets the server take any free port, which is read back below for the proxy.
		server = TipsServer.start(0, serverFolder.getRoot());
		// As the proxy, the local server receives every plain HTTP request the app makes, whatever
		// host its url names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so the proxy does not leak into later tests in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Tips numbered count down to 1, newest first; each even one has the picture p.png. */
	private void writeTips(int count) throws Exception {
		StringBuilder tsv = new StringBuilder();
		for (int no = count; no >= 1; no--) {
			// One tab-separated line per tip: the number, type no % 7, a day equal to the number,
			// hasImage 1 for even numbers, the picture name, then title, comment, keywords and
			// memo. Tip 18 thus has type 4, hasImage 1 and p.png.
			tsv.append(no).append('\t').append(no % 7).append("\t2026-11-").append(no).append('\t').append(1 - no % 2)
					.append('\t').append(no % 2 == 0 ? "p.png" : "").append("\tTitle ").append(no).append("\tComment ")
					.append(no).append("\tkey").append(no).append("\tMemo ").append(no).append('\n');
		}
		Files.write(new File(serverFolder.getRoot(), "tips.tsv").toPath(), tsv.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void writePicture(File file) throws Exception {
		// A 30 by 20 blank PNG; its width of 30 is what the tests look for once a picture is
		// decoded.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	private void start() {
		activity = Robolectric.buildActivity(TipsActivity.class).setup().get();
		lvTips = activity.findViewById(R.id.lvTips);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
		// responses posted from worker threads are delivered.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private int tipCount() {
		// The footer holds the load-more button and is not a tip; before the first download there
		// is no adapter.
		return lvTips.getAdapter() == null ? 0 : lvTips.getAdapter().getCount() - lvTips.getFooterViewsCount();
	}

	private String tipNo(int position) {
		return ((Tips) lvTips.getAdapter().getItem(position)).getNo();
	}

	private File tipsFile() {
		return new File(Environment.getExternalStorageDirectory(), "YYFE/Data/Tips.json");
	}

	@Test
	public void firstStartDownloadsListsAndSavesTheTipsAndTheNextStartReadsThem() throws Exception {
		start();
		// The first page is 15 tips, numbers 19 down to 5.
		waitFor(() -> tipCount() == 15);
		assertEquals("19", tipNo(0));
		assertEquals("5", tipNo(14));
		View row = lvTips.getAdapter().getView(0, null, lvTips);
		assertEquals("Title 19", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		// Tip 19 has type 19 % 7 = 5, shown as the type5 name.
		assertEquals(activity.getString(R.string.type5), ((TextView) row.findViewById(R.id.tvType)).getText().toString());
		assertEquals(1, lvTips.getFooterViewsCount());
		String saved = new String(Files.readAllBytes(tipsFile().toPath()), StandardCharsets.UTF_8);
		// The JSON holds the tips newest first, with no as a string.
		assertTrue(saved.startsWith("[{\"no\":\"19\""));

		server.stop(0);
		// With the server stopped, this start must fill the list from Tips.json alone.
		start();
		assertEquals(15, tipCount());
		assertEquals("19", tipNo(0));
		assertEquals(1, lvTips.getFooterViewsCount());
	}

	@Test
	public void tappingATipShowsItsDetailWithMemoAndPictureAndReturnGoesBack() throws Exception {
		start();
		waitFor(() -> tipCount() == 15);
		// Position 1 is tip 18, type 18 % 7 = 4.
		lvTips.performItemClick(lvTips.getAdapter().getView(1, null, lvTips), 1, 1);
		ViewFlipper flipper = activity.findViewById(R.id.vfTips);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Title 18", ((TextView) activity.findViewById(R.id.tvDetailTitle)).getText().toString());
		assertEquals(activity.getString(R.string.type4), ((TextView) activity.findViewById(R.id.tvDetailType)).getText().toString());
		assertEquals("2026-11-18", ((TextView) activity.findViewById(R.id.tvDetailDateTime)).getText().toString());
		assertEquals("key18", ((TextView) activity.findViewById(R.id.tvDetailKey)).getText().toString());
		TextView memo = activity.findViewById(R.id.tvMemo);
		ImageView picture = activity.findViewById(R.id.ivPic);
		// The memo and the picture arrive after the detail page is shown, so the wait covers both.
		waitFor(() -> memo.getVisibility() == View.VISIBLE && picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 30);
		assertEquals("Memo 18", memo.getText().toString());

		activity.findViewById(R.id.btnReturn).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		lvTips.performItemClick(lvTips.getAdapter().getView(6, null, lvTips), 6, 6);
		// Position 6 is tip 13, type 13 % 7 = 6, whose type field reads title_noData.
		assertEquals(activity.getString(R.string.title_noData), ((TextView) activity.findViewById(R.id.tvDetailType)).getText().toString());
	}

	@Test
	public void refreshPutsNewTipsFirstAndLoadMoreAppendsTheNextPage() throws Exception {
		start();
		waitFor(() -> tipCount() == 15);
		// The server now has a tip 20 ahead of the others.
		writeTips(20);
		activity.findViewById(R.id.btnRefresh).performClick();
		// Refresh puts only the new tip 20 at the top, giving 16.
		waitFor(() -> tipCount() == 16);
		assertEquals("20", tipNo(0));
		assertEquals("19", tipNo(1));

		// Position 16, right after the 16 tips, is the footer row.
		lvTips.getAdapter().getView(16, null, lvTips).findViewById(R.id.btnLoadMore).performClick();
		// Load more appends the four tips after tip 5, for 20 in all.
		waitFor(() -> tipCount() == 20);
		assertEquals("5", tipNo(15));
		assertEquals("4", tipNo(16));
		assertEquals("1", tipNo(19));
	}

	@Test
	public void withoutANetworkAToastSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both the first load and refresh stop at the toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(activity.getString(R.string.msg_loseNetwork), ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees the toast from refresh, not the one from start.
		ShadowToast.reset();
		activity.findViewById(R.id.btnRefresh).performClick();
		assertEquals(activity.getString(R.string.msg_loseNetwork), ShadowToast.getTextOfLatestToast());
		assertEquals(0, tipCount());
	}

	@Test
	public void storageReportsItsSizesAndPictures() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// 100 blocks in all, 30 free and 20 available; the available size follows the 20, not the
		// 30.
		ShadowStatFs.registerStats(sd, 100, 30, 20);
		File pictures = new File(sd, "YYFE/Pic");
		pictures.mkdirs();
		writePicture(new File(pictures, "a.png"));
		StorageFileUtil storage = new StorageFileUtil();
		assertEquals(100L * ShadowStatFs.BLOCK_SIZE, storage.getAllSize());
		assertEquals(20L * ShadowStatFs.BLOCK_SIZE, storage.getAvailableSize());
		// getImageFile reads from YYFE/Pic on external storage.
		assertEquals(30, storage.getImageFile("a.png").getWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, new StorageFileUtil().getAllSize());
		assertEquals(0, new StorageFileUtil().getAvailableSize());
		StorageFileUtil later = new StorageFileUtil();
		// A StorageFileUtil made while unmounted throws on save, but the same object saves once
		// storage is mounted again, so the state is read at save time.
		assertThrows(IOException.class, () -> later.saveTipsFile("Tips.json", "[]"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		later.saveTipsFile("Tips.json", "[]");
		assertEquals("[]", new String(Files.readAllBytes(tipsFile().toPath()), StandardCharsets.UTF_8));
	}
}
