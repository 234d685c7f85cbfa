/*
 * Plays a natively generated tone, then records from the microphone and passes the capture to
 * native analysis, repeating until stopped. Play starts one worker that calls StartPlay and sleeps
 * 400 ms per round. StartPlay writes the samples, waits 900 ms and starts a fresh recording
 * thread. That thread fills mAnalyzeBuffer and posts the OnMic result to the caller's Handler. The
 * volatile mIsWork and mIsPause flags are shared by all three threads and are what stop the loops.
 */
package com.galravex.soundapi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

public class SoundHelper
{
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLE_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int TRACK_ENCODING = 1;
    
    
    private AudioTrack mAudio = null;
    private AudioRecord mAudioRecord = null;
    private short[] sndBuffer;

    private short[] mRecBuffer;
    private int mRecBufSize;
    private volatile boolean mIsWork;
    private volatile boolean mIsPause;

    private Thread playThread;
    private Thread recThread;

    private String playStr;
    private int playTag;
    private Handler mHandler;
    /**
     * Analysis window of 24576 samples, about 0.56 s of mono audio at 44100 Hz. It is reused
     * across rounds and overwritten from index 0 each time.
     */
    private short[] mAnalyzeBuffer = new short[24576];
    
    public static final int SOUND_CALL_BACK = 4410010;

    public void Mixing(int isMixing){
    	playTag = isMixing;
    }
    public boolean isWork(){
    	return mIsWork;
    }
    /**
     * If a worker is already running, only the string, tag and handler are replaced, and the
     * running loop picks them up on its next round.
     */
    public void Play(String str, int tag, Handler handler)
    {
        mHandler = handler;
    	playStr = str;
    	playTag = tag;
        if (!mIsWork) {
            mIsWork = true;
            mIsPause = false;
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mIsWork) {
                        if (!mIsPause) {
                            StartPlay();
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }else
                        	break;
                    }
                    // A pause ends the worker and clears mIsWork, so a later Play call can start a
                    // new one.
                    if (mIsPause) {
                    	mIsWork = false;
                    }
                }
            });
            playThread.start();
        }
    }

    public void Pause()
    {
        mIsPause = true;
    }

    public void Stop()
    {
        // Runs on its own thread. Interrupting cuts short any sleep in progress, and clearing
        // mIsWork ends both the play loop and the recording loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (playThread != null) {
                    if (playThread.isAlive()) {
                        playThread.interrupt();
                    }
                    playThread = null;
                }

                if (recThread != null) {
                    if (recThread.isAlive()) {
                        recThread.interrupt();
                    }
                    recThread = null;
                }

                mIsWork = false;
            }
        }).start();
    }

    private void StartPlay()
    {
    	sndBuffer = SoundApi.Make(playStr, playTag);
        if (mAudio == null) {
            // Created once, with a buffer of sndBuffer.length * 2 bytes taken from the first
            // generated buffer.
            mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, TRACK_ENCODING, TRACK_ENCODING, sndBuffer.length * 2, AudioTrack.MODE_STREAM);
        }
        if (mAudio.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            mAudio.stop();
        }

        mAudio.play();
        mAudio.write(sndBuffer, 0, sndBuffer.length);


        if (recThread != null) {
            if (recThread.isAlive()) {
                recThread.interrupt();
            }
            recThread = null;
        }

        try {
            Thread.sleep(900);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        recThread = new Thread(new Runnable() {
            @Override
            public void run() {
                StartRec();
            }
        });
        recThread.start();
    }

    private void StartRec()
    {
        if (mAudioRecord == null) {
            mRecBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, SAMPLE_FORMAT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, SAMPLE_FORMAT, mRecBufSize * 2);
            mRecBuffer = new short[mRecBufSize];
        }
        mAudioRecord.startRecording();

        int irec = 0;
        int abufIndex = 0;
        while (mIsWork) {
            irec = mAudioRecord.read(mRecBuffer, 0, mRecBuffer.length);

            // irec counts samples read, and reading stops before a chunk that would overflow the
            // window. With 4096-sample reads, six reads fill 24576 exactly and the seventh breaks,
            // discarding its data.
            if ((abufIndex + irec) > mAnalyzeBuffer.length) {
                break;
            }

            try {
                // A negative read result makes arraycopy throw, which also ends the loop.
                System.arraycopy(mRecBuffer, 0, mAnalyzeBuffer, abufIndex, irec);
                abufIndex += irec;
            } catch (Exception e) {
                break;
            }
        }
        mAudioRecord.stop();

        // OnMic always gets the whole window, even when fewer samples were copied this round. A
        // non-negative result is posted as SOUND_CALL_BACK with the value in obj.
        irec = SoundApi.OnMic(mAnalyzeBuffer, 0);
        if(irec >= 0 && mHandler != null){
        	Message msg = new Message();
        	msg.what = SOUND_CALL_BACK;
        	msg.obj = irec;
        	mHandler.sendMessage(msg);
        }
    }
}
