package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvalix.brytewave.highered.BWApplication;
import com.lanvalix.brytewave.highered.R;
import com.lanvalix.brytewave.highered.activity.BaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Deploys packaged BryteWave assets to the local file system whenever the deployed version code
 * differs from the running one.
 *
 */
public class AssetDeployTask extends AsyncTask {
	/**
	 * Runs on a worker thread and reports through BaseActivity.onDeployComplete on the main
	 * thread.
	 */
	private static String TAG = AssetDeployTask.class.getSimpleName();
	private static String webDir = BWApplication.WEB_DIR_NAME;

	private BaseActivity activity = null;
	private Runnable callback = null;
	/**
	 * Starts true and is only ever cleared, so one failing step fails the whole deploy. When the
	 * versions already match, nothing runs and it stays true.
	 */
	private boolean success = true;
	private int assetCount = 0;

	/**
	 * The context must be a BaseActivity, or the cast throws ClassCastException.
	 */
	public AssetDeployTask(Context context) {
		// The activity is notified on completion/failure.
		this.activity = (BaseActivity) context;
	}

	/**
	 * Deploy all assets to the local file system.
	 */
	private Void deployAssets() {
		int currentVersionCode = AppFlags.getVersionCode(activity);
		int deployedVersionCode = readDeployedVersion();

		Log.i(TAG, "Deployed version code: " + deployedVersionCode + ", running version code: " + currentVersionCode);

		// A missing version file reads as -1, so a first launch always deploys. A running code of
		// -1 forces a redeploy on every launch.
		if ((deployedVersionCode != currentVersionCode) || currentVersionCode == -1) {
			File webRoot = new File(((BWApplication) activity.getApplicationContext()).getWebRoot());

			// Clean up any previous deployment
			FileUtils.deleteRecursive(webRoot);

			// The WAR is extracted first and the packaged assets are copied over it. An asset with
			// the same path as a WAR entry replaces that entry.
			extractBrytewaveWar(webRoot);

			Log.d(TAG, "copyAssetFiles");
			try {
				// copyAssetTree writes each file to filesDir plus its asset path, so the "www"
				// tree lands in webRoot.
				String[] list = activity.getAssets().list(webDir);
				copyAssetTree(activity, webDir, list);
			}
			catch (IOException ex) {
				// Indicate a failure so that the activity can display an appropriate message
				Log.e(TAG, "Unable to retrieve asset file list.", ex);
				success = false;
			}

			// Ensure files exists where expected
			File index = new File(webRoot.getPath() + File.separator + "index.html");
			// Either the WAR or the assets may supply index.html. It is checked only after both
			// have been written.
			if (!index.exists()) {
				// Indicate a failure so the activity can display an appropriate message
				Log.e(TAG, "Unable to locate starting index file " + index.getName());
				success = false;
			}

			// The version file is written only on success, so a failed deploy is retried on the
			// next launch.
			if (success) {
				// Four bytes in ByteBuffer's default big-endian order. For example, 12 is stored
				// as 00 00 00 0C.
				final ByteBuffer bb = ByteBuffer.allocate(4);
				bb.putInt(currentVersionCode);

				FileOutputStream fos = null;

				try {
					fos = new FileOutputStream(getVersionFile());
					fos.write(bb.array());
				}
				catch (IOException ex) {
					Log.e(TAG, "Unable to write version code file", ex);
					success = false;
				}
				finally {
					RequestRouter.closeQuietly(fos);
				}
			}
		}

		return null;
	}

	/**
	 * Copy an asset to the specified location.
	 *
	 * @param context the Context to use to retrieve the asset
	 * @param fileName the name of the file to be retrieved
	 * @param toFile
	 *            the destination file
	 * @throws IOException if an I/O error occurs
	 */
	private static void copyAsset(Context context, String fileName, File toFile) throws IOException {
		Log.d(TAG, "Copying '" + fileName + "' to '" + toFile.getAbsolutePath() + "'.");

		byte buffer[] = new byte[8192];

		InputStream fromStream = null;
		FileOutputStream toStream = null;
		BufferedOutputStream bos = null;

		try {
			// The mkdirs result is ignored. If the parent cannot be made, opening the stream
			// throws instead.
			toFile.getParentFile().mkdirs();
			toStream = new FileOutputStream(toFile);
			fromStream = context.getAssets().open(fileName);
			bos = new BufferedOutputStream(toStream, buffer.length);
			int count;
			while ((count = fromStream.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, count);
			}
		}
		finally {
			if (bos != null) {
				bos.close();
			}

			if (toStream != null) {
				toStream.flush();
				toStream.close();
			}

			if (fromStream != null) {
				fromStream.close();
			}
		}
	}

	/**
	 * Copy an asset tree to a specified location.
	 *
	 * @param context the Context to use to retrieve the assets
	 * @param fileName the name of the file to be retrieved
	 * @param files a list of files
	 */
	private void copyAssetTree(Context context, String fileName, String[] files) {
		try {
			// An empty name means the asset root, so no separator is prefixed.
			if (fileName.length() > 0) {
				fileName += File.separator;
			}

			for (String file : files) {
				// AssetManager.list returns an empty array for a file, so an empty asset directory
				// is also treated as a file.
				String[] subFiles = context.getAssets().list(fileName + file);

				if (subFiles.length > 0) {
					copyAssetTree(context, fileName + file, subFiles);
				}
				else {
					// For example, asset "www/js/app.js" goes to <filesDir>/www/js/app.js.
					File toFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName + file);
					copyAsset(context, fileName + file, toFile);
				}
			}
		}
		catch (IOException ex) {
			// Each recursive call catches its own error. A failure stops only the rest of that
			// directory level, and the caller's loop continues.
			Log.e(TAG, "Unable to copy files!", ex);
			success = false;
		}
	}

	/**
	 * Extracts the packaged WAR file from the raw resources into the specified package directory.
	 *
	 * @param packageDir the directory location for the extracted WAR contents
	 */
	private void extractBrytewaveWar(File packageDir) {
		Log.d(TAG, "extractBrytewaveWar");

		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		ZipInputStream zis = null;

		try {
			int size = 4096;
			byte[] buffer = new byte[size];

			zis = new ZipInputStream(activity.getResources().openRawResource(R.raw.brytewave));
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {

				// Directory entries only create folders. File entries also create their parents,
				// because an archive need not list its directories.
				if (ze.isDirectory()) {
					File fmd = new File(packageDir.getPath() + File.separator + ze.getName());
					if (!fmd.exists()) {
						fmd.mkdirs();
					}
					continue;
				}

				File fm = new File(packageDir.getPath() + File.separator + ze.getName());
				File parent = fm.getParentFile();

				if (!parent.exists()) {
					parent.mkdirs();
				}

				if (!fm.exists()) {
					fm.createNewFile();
				}

				// Each entry's stream is closed before the next entry. The finally block closes
				// only the one still open when an exception occurs.
				fos = new FileOutputStream(fm);
				bos = new BufferedOutputStream(fos, buffer.length);

				int n;
				// read returns -1 at the end of the current entry, not the end of the archive.
				while ((n = zis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, n);
				}

				bos.flush();
				bos.close();
				zis.closeEntry();
			}
		}
		catch (IOException ex) {
			Log.e(TAG, "Unable to unpack Brytewave.war file", ex);
			success = false;
		}
		finally {
			RequestRouter.closeQuietly(bos);
			RequestRouter.closeQuietly(zis);
		}
	}

	private File getVersionFile() {
		return new File(activity.getFilesDir().getAbsolutePath() + File.separator + "version.code.bin");
	}

	private int readDeployedVersion() {
		final ByteBuffer bb = ByteBuffer.allocate(4);
		int deployedVersionCode = -1;
		FileInputStream fis = null;

		try {
			File versionFile = getVersionFile();

			if (versionFile.exists()) {
				fis = new FileInputStream(versionFile);
				// This is a single read. A file shorter than four bytes leaves the remaining bytes
				// as zero.
				fis.read(bb.array());
				deployedVersionCode = bb.getInt();
			}
		}
		catch (IOException ex) {
			Log.e(TAG, "Unable to read version code file", ex);
			// A read failure still lets the deploy run, but with success cleared the version file
			// is not rewritten and the activity sees a failure.
			success = false;
		}
		finally {
			RequestRouter.closeQuietly(fis);
		}

		return deployedVersionCode;
	}

    @Override
    protected Object doInBackground(Object[] arg0) {
        return deployAssets();
    }

    @Override
    protected void onPostExecute(Object results) {
        activity.onDeployComplete(success);
    }
}
