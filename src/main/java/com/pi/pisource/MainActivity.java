/*
 * Test screen that asks for the record permission. Start launches a background thread that opens
 * the mic source at 44100 Hz, 2 channels and 16 bits, and logs each 2048-byte read. Reading ends
 * on Stop, on destroy, on a negative read, or after 100 seconds of counted audio, and the thread
 * then closes the source. The only state shared between the UI and the reader thread is
 * bIsRunning, which is volatile so the loop sees changes made on the UI thread.
 */
package com.pi.pisource;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements Runnable{

    private String TAG = "test_source";
    private Button startButton, stopButton;
    private TextView textView;

    private volatile boolean bIsRunning = false;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1000;
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        requestRecordPermission(Manifest.permission.RECORD_AUDIO);
        startButton = findViewById(R.id.start);
        startButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // A press while a reader still runs is ignored, so the mic has one reader.
                if (thread != null && thread.isAlive())
                    return;
                MainActivity.this.setTitle("encoder start");
                // Set here, before the thread starts, so a stop pressed right after is not lost.
                bIsRunning = true;
                thread = new Thread(MainActivity.this);
                thread.start();
            }
        });
        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(new
                                              Button.OnClickListener() {
                                                  public void onClick(View v) {
                                                      MainActivity.this.setTitle("encoder stop");
                                                      // Stop only clears the flag. The reader sees it once
                                                      // its current read returns, then leaves the loop and
                                                      // closes the source.
                                                      bIsRunning = false;

                                                  }
                                              });
    }

    @Override
    protected void onDestroy() {
        // Ends the read loop, so the reader closes the source and lets go of this activity.
        bIsRunning = false;
        super.onDestroy();
    }

    @Override
    public void run() {
        Log.i(TAG, "encoding thread is running");

        TestAudioSource(100);

        Log.i(TAG, "encoding thread is exit");
    }

    /**
     * The request is made only when the permission is missing and no rationale should be shown;
     * otherwise nothing is asked.
     */
    void requestRecordPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "permission denied");
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void TestAudioSource(int durationInSecond){
        int ret = 0;
        IAudioSource.AudioSourceType type = IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC;
        IAudioSource source = AudioSourceFactory.createAudioSource(type);
        int samplerate = 44100;
        int channels = 2;
        int bitsPerSample = 16;
        ret = source.open(samplerate, channels, bitsPerSample);
        if(ret < 0){
            Log.e(TAG, "source open failed");
            return;
        }
        int bufSize = 2048;
        byte[] buf = new byte[bufSize];
        int readLen = 0;
        long totalDuration = 0;
        // 100 seconds becomes 100000 ms, reached after 17,640,000 counted bytes, or about 8614
        // full reads.
        long maxDuration = durationInSecond * 1000;
        long totalSize = 0;
        // 44100 × 2 × 16 / 8 = 176400 bytes per second, so a 2048-byte read is about 11 ms of
        // audio.
        int bytesPerSecond = samplerate * channels * bitsPerSample/8;

        do{
            readLen = source.readData(buf, bufSize);
            if(readLen > 0){
                totalSize += readLen;
                totalDuration = totalSize * 1000/bytesPerSecond;
            }
            Log.i(TAG, "read data:" + readLen);
        }while (bIsRunning && readLen >= 0 && totalDuration < maxDuration);
        Log.i(TAG, "reading finish");
        // The close result is stored but not checked. Closing here ends the source's use of the
        // recorder for this run.
        ret = source.close();
    }

}
