/*
 * Follows a file from a tap to an outside viewer and back to the server. A viewer for text/plain
 * is registered, and the tap downloads the file and opens the app chooser. The viewer is picked as
 * the default, and the test writes to the very file the viewer received. The app uploads that
 * change as a second version, the folder reloads to list version 2, and a new tap goes straight to
 * the viewer.
 */
package cn.ks.yun.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloudserver.Preconditions;
import cloudserver.Store;
import cn.ks.yun.android.FileJobTestCase;
import cn.ks.yun.android.filebrowser.activity.FileResolverActivity;

/** A tap downloads a file and hands it to a viewer the user picks; an edit made there is uploaded again. */
public class OpenFileJobTest extends FileJobTestCase {
	/**
	 * The component exists only in the shadow package manager, where it is registered below so the
	 * chooser has an app to list.
	 */
	private static final ComponentName VIEWER = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");

	@Test
	public void tapDownloadsOpensInChosenViewerAndEditIsUploaded() throws Exception {
		long notes = Preconditions.file(store(), "alice", team(), "notes.txt", "first".getBytes()).xid;
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataType("text/plain");
		// Registering the activity together with its ACTION_VIEW filter for text/plain makes it a
		// match for the intent the app sends to open the file.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIEWER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(VIEWER, view);

		IndexActivity index = loginAs("bob", "bob123");
		onTop(IndexActivity.class);
		tap(index, "Team");
		tap(index, "notes.txt");
		FileResolverActivity resolver = next(FileResolverActivity.class);
		GridView apps = resolver.findViewById(R.id.file_resolver_app_list);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		click(resolver, R.id.btn_always);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VIEWER, opened.getComponent());
		File local = new File(opened.getData().getPath());
		assertEquals("first", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

		settle(); // the viewer's file is watched from here
		Files.write(local.toPath(), "first, then edited".getBytes(StandardCharsets.UTF_8));
		waitFor("the edit on the server", () -> {
			synchronized (store()) {
				Store.Node n = store().node(notes);
				// Two versions holding the edited text show that the upload added a version rather
				// than overwriting the first.
				return n.versions.size() == 2 && new String(store().read(n), StandardCharsets.UTF_8).equals("first, then edited");
			}
		});

		// The folder reloads once the upload is done; the local copy is now the server's, and the app chosen "always" opens it.
		waitFor("the new version listed", () -> file(index, "notes.txt").file_version == 2);
		// The chooser is skipped this time because the viewer was saved with the always button.
		tap(index, "notes.txt");
		assertEquals(VIEWER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
	}
}
