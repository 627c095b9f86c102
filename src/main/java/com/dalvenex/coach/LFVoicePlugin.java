/*
 * Offers JavaScript two voice inputs: an in-app 16 kHz mono 16-bit recording returned as a Base64
 * WAV, and text from the system speech recognizer. recordStart asks for microphone permission when
 * needed, then starts a capture thread that fills a PCM buffer. recordStop ends the capture and
 * wraps the bytes in a WAV header, while recordCancel and the stop and destroy lifecycle events
 * discard them. pendingRecord, busy and recordingSession are checked together so only one
 * recording or recognition runs at a time.
 */
package com.dalvenex.coach;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.speech.RecognizerIntent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 语音输入插件，封装应用内 AudioRecord 录音与系统语音识别两种能力供 JS 端统一调用。
 */
@CapacitorPlugin(
    name = "LFVoice",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
    }
)
public class LFVoicePlugin extends Plugin {
    private static final String PERMISSION_ALIAS = "microphone";
    // Holds the call waiting on the permission prompt. While it is set, new starts are refused,
    // and the callback ignores any other call.
    private PluginCall pendingRecord;
    // True while the recognizer activity is open; it is set and cleared on the UI thread.
    private boolean busy = false;

    // ---- 应用内语音录音 ----
    private static final int CAPTURE_SAMPLE_RATE = 16000;
    // 16,000 samples per second × 2 bytes × 45 s = 1,440,000 bytes, after which the capture thread
    // stops reading.
    private static final int MAX_CAPTURE_BYTES = CAPTURE_SAMPLE_RATE * 2 * 45; // 45 秒
    private AudioRecord microphone;
    private Thread audioThread;
    private ByteArrayOutputStream pcm;
    // This is the capture loop's condition; it is volatile so a stop set from the plugin thread is
    // seen by the capture thread.
    private volatile boolean capturing = false;
    // Stays true from a successful start until endRecording, even if the thread already stopped at
    // the byte cap, so recordStop still returns that audio.
    private volatile boolean recordingSession = false;
    // Set by the capture thread on a read error or exception; recordStop then rejects the audio as
    // empty.
    private volatile boolean recordingFailed = false;

    @PluginMethod
    public synchronized void recordStart(PluginCall call) {
        // Recognition in progress (busy) also blocks recording, and start performs the same check
        // the other way round.
        if (recordingSession || pendingRecord != null || busy) {
            call.reject("已有录音正在进行", "busy");
            return;
        }
        pendingRecord = call;
        if (getPermissionState(PERMISSION_ALIAS) != PermissionState.GRANTED) {
            // The call stays pending until microphonePermission runs.
            requestPermissionForAlias(PERMISSION_ALIAS, call, "microphonePermission");
            return;
        }
        beginRecording(call);
    }

    @PermissionCallback
    private synchronized void microphonePermission(PluginCall call) {
        // Ignores a result for a call that is no longer pending, for example one already rejected
        // by cancelRecording.
        if (pendingRecord != call) return;
        if (getPermissionState(PERMISSION_ALIAS) != PermissionState.GRANTED) {
            pendingRecord = null;
            call.reject("未获得麦克风权限，请在系统应用设置中允许", "permission_denied");
            return;
        }
        beginRecording(call);
    }

    private synchronized void beginRecording(PluginCall call) {
        pendingRecord = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(CAPTURE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive value is an error code meaning this rate and format are unsupported.
            if (minimum <= 0) throw new IllegalStateException();
            AudioRecord record = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                CAPTURE_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum * 2, 8192)
            );
            // Assigned before the state check so the catch block can release a half-initialised
            // recorder.
            microphone = record;
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
            // The thread captures this local stream and recorder, so a later session's fields are
            // never written by an older thread.
            ByteArrayOutputStream stream = pcm = new ByteArrayOutputStream();
            recordingFailed = false;
            capturing = true;
            recordingSession = true;
            record.startRecording();
            // 采集线程只使用本次录音的对象，结束时自行停止并释放。
            audioThread = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    while (capturing && stream.size() < MAX_CAPTURE_BYTES) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            // A negative read after capturing was cleared is the normal result of
                            // endRecording stopping the recorder, not a failure.
                            if (capturing) recordingFailed = true;
                            break;
                        }
                        // Writes are trimmed to the remaining room; with 1,438,000 bytes buffered
                        // and 4,096 read, only 2,000 are kept.
                        if (read > 0) stream.write(buffer, 0, Math.min(read, MAX_CAPTURE_BYTES - stream.size()));
                    }
                } catch (RuntimeException error) {
                    recordingFailed = true;
                } finally {
                    capturing = false;
                    // endRecording may already have stopped the recorder, so that
                    // IllegalStateException is ignored; the thread always releases its own
                    // recorder.
                    try { record.stop(); } catch (IllegalStateException ignored) {}
                    record.release();
                }
            }, "LF-foreground-audio");
            audioThread.start();
            // Resolves as soon as capture begins; the audio is returned later by recordStop.
            call.resolve();
        } catch (RuntimeException error) {
            capturing = false;
            recordingSession = false;
            if (microphone != null) microphone.release();
            microphone = null;
            call.reject("无法打开麦克风，请检查权限或是否被其他应用占用", "audio_unavailable");
        }
    }

    // Clears the flag and stops the recorder to unblock a pending read, then waits up to 2 seconds
    // for the thread, which releases the recorder itself.
    private synchronized void endRecording() {
        capturing = false;
        if (microphone != null) {
            try { microphone.stop(); } catch (IllegalStateException ignored) {}
        }
        if (audioThread != null) {
            try { audioThread.join(2_000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        microphone = null;
        audioThread = null;
        recordingSession = false;
    }

    @PluginMethod
    public synchronized void recordStop(PluginCall call) {
        if (!recordingSession) {
            call.reject("录音已经结束，请重新开始", "not_recording");
            return;
        }
        endRecording();
        // Read after the join, so the capture thread has normally finished writing into this
        // buffer.
        byte[] audio = pcm == null ? new byte[0] : pcm.toByteArray();
        pcm = null;
        // The minimum length is 0.3 s: 16,000 × 2 × 0.3 = 9,600 bytes.
        if (recordingFailed || audio.length < CAPTURE_SAMPLE_RATE * 2 * 0.3) {
            call.reject("", "empty_audio");
            return;
        }
        // 16 kHz 单声道 16 位 PCM 的 WAV 文件头
        ByteBuffer wav = ByteBuffer.allocate(44 + audio.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus its first 8 bytes: 44 + data − 8.
        wav.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + audio.length);
        // The 16-byte fmt chunk: format 1 (PCM), 1 channel, 16,000 Hz, 32,000 bytes per second,
        // 2-byte blocks, 16 bits per sample.
        wav.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(CAPTURE_SAMPLE_RATE).putInt(CAPTURE_SAMPLE_RATE * 2)
            .putShort((short) 2).putShort((short) 16);
        wav.put(new byte[]{'d', 'a', 't', 'a'}).putInt(audio.length).put(audio);
        JSObject result = new JSObject();
        // NO_WRAP keeps the Base64 on one line with no inserted newlines.
        result.put("audio_base64", Base64.encodeToString(wav.array(), Base64.NO_WRAP));
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void recordCancel(PluginCall call) {
        // Always resolves, even when nothing was recording.
        cancelRecording();
        call.resolve();
    }

    private synchronized void cancelRecording() {
        if (pendingRecord != null) {
            // A call still waiting for permission is rejected, so it does not stay unresolved.
            pendingRecord.reject("", "cancelled");
            pendingRecord = null;
        }
        endRecording();
        pcm = null;
    }

    @Override
    protected void handleOnStop() { cancelRecording(); }

    @Override
    protected void handleOnDestroy() { cancelRecording(); }

    @PluginMethod
    public void start(PluginCall call) {
        // The busy checks and startActivityForResult both run on the UI thread, the same thread
        // where recognitionResult clears busy.
        getActivity().runOnUiThread(() -> {
            if (busy || recordingSession || pendingRecord != null) {
                call.reject("系统语音输入正在进行", "busy");
                return;
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("language", ""));
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说完后请核对文字，确认后再保存");
            try {
                // Set before launching and reset in every catch, so a failed launch does not block
                // later starts.
                busy = true;
                startActivityForResult(call, intent, "recognitionResult");
            } catch (ActivityNotFoundException error) {
                // 没有系统语音输入服务时给出明确原因。
                busy = false;
                call.reject("设备没有可用的系统语音输入服务，请使用输入法语音或粘贴文字", "unavailable");
            } catch (SecurityException error) {
                busy = false;
                call.reject("系统语音输入未获许可，请使用输入法语音或粘贴文字", "permission_denied");
            } catch (IllegalStateException error) {
                busy = false;
                call.reject("暂时无法打开系统语音输入，请重试或粘贴文字", "recognition_failed");
            }
        });
    }

    @ActivityCallback
    private void recognitionResult(PluginCall call, ActivityResult result) {
        // Cleared first so that every outcome, including a null call, frees the next start.
        busy = false;
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            call.reject("已取消语音输入", "cancelled");
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("", "recognition_failed");
            return;
        }
        Intent data = result.getData();
        ArrayList<String> matches = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        JSArray alternatives = new JSArray();
        String primary = "";
        if (matches != null) {
            // Blank entries are skipped and the others trimmed; the first non-blank one becomes
            // text and is also the first alternative.
            for (String match : matches) {
                if (match == null || match.trim().isEmpty()) continue;
                String text = match.trim();
                if (primary.isEmpty()) primary = text;
                alternatives.put(text);
            }
        }
        if (primary.isEmpty()) {
            call.reject("没有识别到文字，请重试或粘贴文字", "empty_result");
            return;
        }
        JSObject value = new JSObject();
        value.put("text", primary);
        value.put("alternatives", alternatives);
        call.resolve(value);
    }
}
