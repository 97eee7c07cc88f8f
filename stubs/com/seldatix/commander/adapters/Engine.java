// Stand-in for the commander app's Engine: a thread that reports to a Handler.
package com.seldatix.commander.adapters;

import android.os.Handler;
import android.os.Message;

public class Engine extends Thread
{
    protected String TAG = getClass().getSimpleName();
    protected String errMsg;
    protected long threadStartedAt;
    private Handler handler;

    public void setHandler( Handler h ) { handler = h; }

    protected void sendProgress() { sendProgress( null, 0 ); }
    protected void sendProgress( String s, int what ) { sendProgress( s, what, null ); }
    /** what is the code, obj the text, and the data holds the pass-back string. */
    protected void sendProgress( String s, int what, String pass_back ) {
        if( handler == null ) return;
        Message msg = handler.obtainMessage( what, s );
        msg.getData().putString( "pass_back", pass_back );
        msg.sendToTarget();
    }
    protected void error( String s ) { errMsg = errMsg == null ? s : errMsg + "\n" + s; }
    protected boolean noErrors() { return errMsg == null; }
}
