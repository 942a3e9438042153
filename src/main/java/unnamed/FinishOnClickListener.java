/*
 * Dialog click listener that finishes the MainActivity it was built with, whatever button id was
 * clicked; MainActivity uses it for its fatal deploy alert.
 */
package unnamed;

import android.content.DialogInterface;

import com.lanvalix.brytewave.highered.activity.MainActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	public FinishOnClickListener(MainActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.finish();
	}
}
