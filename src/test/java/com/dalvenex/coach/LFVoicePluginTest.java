/*
 * Tests LFVoice in two modes: raw microphone recording to WAV, and the system speech recogniser.
 * `microphone` installs an AudioRecord source that yields a fixed budget of bytes, each of value
 * 7, and then zero-length reads. `quiet` removes that source after each test so the next one
 * starts with no microphone data. Recording tests grant the permission or answer its dialog,
 * start, sleep briefly so the recording thread can read, and then stop. Speech tests answer the
 * recogniser activity with chosen results and read the call's answer.
 */
package com.dalvenex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class LFVoicePluginTest extends AppTestBase {
  /** The microphone gives `bytes` bytes of audio, then silence. */
  private static void microphone(int bytes) {
    // An AtomicInteger, because reads happen on the plugin's recording thread while the budget is
    // set here.
    AtomicInteger left = new AtomicInteger(bytes);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // getAndUpdate returns the budget before this read. With a budget of 100 and a size of
        // 4096, the first read returns 100 and leaves 0, and every later read returns 0.
        int read = Math.min(size, left.getAndUpdate(n -> Math.max(0, n - size)));
        Arrays.fill(data, offset, offset + read, (byte) 7);
        return read;
      }
    });
  }

  @After
  public void quiet() {
    ShadowAudioRecord.clearSource();
  }

  @Test
  public void recordingReturnsA16kMonoWav() throws Exception {
    // Granted beforehand, so recordStart answers without opening a permission dialog.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    microphone(32000);
    resolved(call("LFVoice", "recordStart"));
    Thread.sleep(200);
    byte[] wav = Base64.decode(resolved(call("LFVoice", "recordStop")).getString("audio_base64"), Base64.DEFAULT);
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
    // The RIFF size field counts everything after its own 8 bytes.
    assertEquals(wav.length - 8, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
    // Format 1 (PCM), one channel, 16000 Hz, and a byte rate of 32000 = 16000 samples × 2 bytes;
    // 16 bits per sample.
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    assertEquals(16000, header.getInt(24));
    assertEquals(32000, header.getInt(28));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
    // The data size equals the whole microphone budget, one second of audio, followed by the
    // 44-byte header check.
    assertEquals(32000, header.getInt(40));
    assertEquals(44 + 32000, wav.length);
  }

  @Test
  public void recordingRulesAndErrors() throws Exception {
    microphone(32000);
    // Uses `send`, not `call`, because the permission dialog must be answered before any reply
    // arrives.
    String denied = send("LFVoice", "recordStart", options());
    answerPermission(false);
    assertRejected("permission_denied", answer(denied));
    String granted = send("LFVoice", "recordStart", options());
    answerPermission(true);
    resolved(answer(granted));
    // A second start while a recording is running is refused.
    assertRejected("busy", call("LFVoice", "recordStart"));
    resolved(call("LFVoice", "recordCancel"));
    // After a cancel nothing is recording, so stop has nothing to return.
    assertRejected("not_recording", call("LFVoice", "recordStop"));

    // A budget of only 100 bytes is too little audio for stop to return a recording.
    microphone(100);
    resolved(call("LFVoice", "recordStart"));
    Thread.sleep(100);
    assertRejected("empty_audio", call("LFVoice", "recordStop"));
  }

  @Test
  public void systemSpeechInputGivesTheRecognisedText() throws Exception {
    String heard = send("LFVoice", "start", options("language", "zh-CN"));
    ShadowActivity.IntentForResult asked = startedForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
    assertEquals("zh-CN", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<>(Arrays.asList("  ", " 深蹲 五组 ", "深蹲五组")));
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
    JSONObject text = resolved(answer(heard));
    // Blank results are dropped and the rest are trimmed; the first remaining one becomes the
    // text.
    assertEquals("深蹲 五组", text.getString("text"));
    assertEquals("[\"深蹲 五组\",\"深蹲五组\"]", text.getJSONArray("alternatives").toString());
  }

  @Test
  public void systemSpeechInputErrors() throws Exception {
    String cancelled = send("LFVoice", "start", options());
    ShadowActivity.IntentForResult first = startedForResult();
    // A cancelled recogniser returns no data intent at all.
    shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
    assertRejected("cancelled", answer(cancelled));

    String empty = send("LFVoice", "start", options());
    ShadowActivity.IntentForResult second = startedForResult();
    shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" "))));
    assertRejected("empty_result", answer(empty));

    // Makes starting an activity fail when nothing resolves the intent, so with no recogniser
    // installed the call is rejected and nothing is started.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertRejected("unavailable", call("LFVoice", "start"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
