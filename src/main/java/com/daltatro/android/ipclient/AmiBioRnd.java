/*
 * Collects touch movement to feed a native random-data initialisation and reports the outcome to
 * the caller as an activity result. onCreate reads the init type from the launching intent and
 * either starts native sampling or finishes at once with RESULT_OK. dispatchTouchEvent then
 * filters moves by distance, sends every fourth accepted move to amirndAddBioData and uses its
 * return value to update progress or finish. onCreate resets the shared counters rnd_count,
 * rnd_lastX and rnd_lastY before sampling starts.
 */
package com.daltatro.android.ipclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AmiBioRnd extends AppCompatActivity {

    public ActionBar actionBar;
    public ProgressBar mProgressBar;
    /**
     * Accepted moves since the last native call; it runs from 0 to 3, so the fourth accepted move
     * triggers a sample.
     */
    public int rnd_count=0;
    /**
     * Position of the last accepted move, not of the last event; ignored moves leave it unchanged.
     */
    public int rnd_lastX=0;
    public int rnd_lastY=0;

    static public final String InitTypeInit="init";
    static public final String InitTypeReinit="reinit";
    static public final String InitTypePrefix=".INITTYPE";

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only ACTION_MOVE is sampled, and every event is still passed to the superclass. A move
        // is accepted only when both X and Y differ from the last accepted point by 13 or more, so
        // a move from (0,0) to (20,5) is ignored because Y changed by 5.
        if(ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            // ignore moves shorter than 13 pixels in any direction
            if(((int) ev.getX()>=rnd_lastX)&&(((int) ev.getX()-rnd_lastX)<13))
                return super.dispatchTouchEvent(ev);
            else if(((int) ev.getX()<=rnd_lastX)&&((rnd_lastX-(int) ev.getX())<13))
                return super.dispatchTouchEvent(ev);
            else if(((int) ev.getY()>=rnd_lastY)&&(((int) ev.getY()-rnd_lastY)<13))
                return super.dispatchTouchEvent(ev);
            else if(((int) ev.getY()<=rnd_lastY)&&((rnd_lastY-(int) ev.getY())<13))
                return super.dispatchTouchEvent(ev);
            rnd_lastX=(int) ev.getX();
            rnd_lastY=(int) ev.getY();

            // With rnd_count at 3, the next accepted move sends x XOR y XOR the event time cast to
            // int, for example 40^60^1000 = 1020.
            if(rnd_count<3)rnd_count++;
            else
            {
                rnd_count=0;
                int rval=0;
                try {
                    rval=amirndAddBioData((int)ev.getX()^(int)ev.getY()^((int)ev.getEventTime()));
                }
                catch (Exception e)
                {
                    AmiVpnUtils.amiShowErrorBubble(this, AmiVpnUtils.NERROR_NATIVEEXCEPTION);
                    return super.dispatchTouchEvent(ev);
                }
                // A positive result finishes with RESULT_CANCELED, zero completes with full
                // progress and RESULT_OK, and a negative value -n sets progress to n, so -45 shows
                // 45.
                if(rval>0)
                {
                    setResult(AppCompatActivity.RESULT_CANCELED,new Intent());
                    finish();
                }
                else if(rval==0)
                {
                    mProgressBar.setProgress(100);
                    AmiVpnUtils.amiShowBubble(this, R.string.bio_rndinitdone, Toast.LENGTH_SHORT);
                    setResult(AppCompatActivity.RESULT_OK,new Intent());
                    finish();
                }
                else mProgressBar.setProgress(-rval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is shown only in reinit mode; pressing it finishes with
                // RESULT_CANCELED.
                setResult(AppCompatActivity.RESULT_CANCELED,new Intent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean amibiorndCheckRndInited()
    {
        // The native check reports an initialised state with 0; any other value counts as not
        // initialised.
        return amirndCheckRndInited()==0;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable edge-to-edge mode
        EdgeToEdge.enable(this);
        setContentView(R.layout.bio_form);

        Toolbar toolbar=findViewById(R.id.bio_toolbar);
        setSupportActionBar(toolbar);
        actionBar=getSupportActionBar();
        actionBar.setSubtitle(R.string.bio_subtitle);

        String initType;
        Intent intent = getIntent();
        // A missing intent or extra means "init". The extra key is the package name plus
        // ".INITTYPE", for example "com.daltatro.android.ipclient.INITTYPE".
        if((intent==null)||((initType=intent.getStringExtra(getPackageName()+InitTypePrefix))==null))initType= InitTypeInit;

        if(initType.equals(InitTypeReinit)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            ((TextView)findViewById(R.id.bio_msg)).setText(R.string.bio_msgupd);
        }

        mProgressBar=findViewById(R.id.bio_progress);

        try {
            // Reinit always starts sampling, while init starts it only when not yet initialised.
            if (((!amibiorndCheckRndInited())&&initType.equals(InitTypeInit))||initType.equals(InitTypeReinit)) {
                rnd_count = 0;
                rnd_lastX = 0;
                rnd_lastY = 0;
                amirndStartRndInit();
            } else {
                setResult(AppCompatActivity.RESULT_OK, new Intent());
                finish();
            }
        }
        catch (Exception e)
        {
            // A native failure only shows an error bubble; the activity stays open and no result
            // is set here.
            AmiVpnUtils.amiShowErrorBubble(this, AmiVpnUtils.NERROR_NATIVEEXCEPTION);
        }
    }
    /**
     * Native random low-level functions (amirnd)
     */
    public native int amirndAddBioData(int data);
    public native int amirndStartRndInit();
    public native int amirndCheckRndInited();
}
