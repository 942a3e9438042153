/*
 * Handler that shows each message's obj, cast to String, as a long toast on the handler's looper
 * thread, using the context given to the two-argument constructor.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public final class ToastHandler extends Handler  {
	private Context context;
	
	public ToastHandler() {
	}

	public ToastHandler(Looper looper, Context context) {
		super(looper);
		
		this.context = context;
	}

	@Override
	public final void handleMessage(Message msg) {
		Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
    }
}
