/*
 * Reads the room, golds, auth code, video token, socket URL, device id and countdown from the
 * intent extras. onCreate then starts three things: a video call that shows the device's stream, a
 * WebSocket that carries move and grab commands, and a one-second countdown on the main handler. A
 * grab, whether from the button or from the countdown, disables the controls. The server's result
 * message is moved to the main thread and shown in a dialog whose button finishes the screen.
 * finish() sets MyApplication.isfinish_lianmai and closes the call, the socket and the video view.
 */
package com.belvorix.im.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belvorix.R;
import com.belvorix.base.ui.TActivity;
import com.belvorix.base.util.ToastManager;
import com.belvorix.base.util.Utils;
import com.belvorix.base.util.log.LogUtil;
import com.belvorix.im.entity.Room;
import com.belvorix.im.view.Dialog_Custom;
import com.telteria.video.base.LocalStream;
import com.telteria.video.base.LocalStreamOptions;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.base.TelteriaVideoView;
import com.telteria.video.call.CallStatus;
import com.telteria.video.call.Conversation;
import com.telteria.video.call.RemoteStream;
import com.telteria.video.call.TelteriaVideoCall;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The game. The machine's camera comes through a one-to-one video call to the device, the claw is
 * steered over the game socket, and the countdown grabs at 0. The result dialog leaves the screen.
 */
public class RoomLianmaiActivity extends TActivity {
    private static final String TAG = "RoomLianmaiActivity";
    Room room;
    String golds, authCode, telteriaToken, socketUrl, device_id;
    /**
     * Seconds left. It starts from the down_time extra and is lowered only by countdownRunnable.
     */
    int countdown;
    TelteriaVideoView video_view;
    TextView tv_time, tv_golds;
    Button b_up, b_down, b_left, b_right, b_grab;
    Conversation conversation;
    WebSocketClient socket;
    Dialog_Custom dc_result;
    /**
     * Set by the first grab, so the countdown and the button can't each send one.
     */
    boolean grabbed = false;
    /**
     * Handler on the main looper; it runs the countdown and carries socket results onto the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts down once a second from down_time and grabs when it reaches 0.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Lowers the count before showing it: down_time "30" shows 30s at first, 29s one
            // second later, and grabs on the tick that shows 0s, 30 seconds in.
            countdown--;
            tv_time.setText(countdown + "s");
            if (countdown <= 0) {
                grab();
            } else {
                // Reposts itself only while time remains; grab() also removes it, so a button grab
                // stops the clock.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lianmai);
        Bundle bundle = getIntent().getExtras();
        room = bundle.getParcelable("room");
        golds = bundle.getString("golds");
        authCode = bundle.getString("authCode");
        telteriaToken = bundle.getString("telteriaToken");
        socketUrl = bundle.getString("socketUrl");
        device_id = bundle.getString("device_id");
        // down_time arrives as a string; a missing or non-numeric value throws
        // NumberFormatException here.
        countdown = Integer.parseInt(bundle.getString("down_time"));
        // initlayout shows countdown and golds, so the extras must be read before it runs.
        initlayout();
        if (Utils.getApiLevel() >= 19) {
            int statusBarH = Utils.getStatusBarHeight_v2(getResources());
            if (statusBarH > 0) {
                findView(R.id.main).setPadding(0, statusBarH, 0, 0);
            }
        }
        // Video, socket and countdown all start together; moves tapped before the socket has
        // opened are dropped by send().
        startVideo();
        connectSocket();
        // The first tick comes one second after the screen shows the full count.
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void initlayout() {
        video_view = (TelteriaVideoView) findViewById(R.id.video_view);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_golds = (TextView) findViewById(R.id.tv_golds);
        tv_time.setText(countdown + "s");
        tv_golds.setText(golds + "");
        b_up = (Button) findViewById(R.id.b_up);
        b_down = (Button) findViewById(R.id.b_down);
        b_left = (Button) findViewById(R.id.b_left);
        b_right = (Button) findViewById(R.id.b_right);
        b_grab = (Button) findViewById(R.id.b_grab);
        b_up.setOnClickListener(buttonClickListener);
        b_down.setOnClickListener(buttonClickListener);
        b_left.setOnClickListener(buttonClickListener);
        b_right.setOnClickListener(buttonClickListener);
        b_grab.setOnClickListener(buttonClickListener);
        btnBack = (ImageButton) findViewById(R.id.ib_left);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Calls the device with a local stream that captures nothing and shows its stream.
     */
    private void startVideo() {
        // The video SDK is set up with the app id resource and the token from the intent before
        // the call is placed.
        TelteriaVideoInitializer.initialize(this, getString(R.string.YEGOU_APP_ID), telteriaToken);
        LocalStream localStream = LocalStream.create(new LocalStreamOptions.Builder()
                .captureVideo(false).captureAudio(false).build());
        conversation = TelteriaVideoCall.getInstance().call(device_id, localStream, room.getId() + "");
        conversation.setConversationListener(new Conversation.Listener() {
            @Override
            public void onError(TelteriaVideoError error) {
                ToastManager.showToast(mContext, "视频连接失败" + error.getMessage());
            }

            @Override
            public void onStreamReceived(RemoteStream remoteStream) {
                remoteStream.attach(video_view);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onCallResponse(CallStatus status) {
                LogUtil.i(TAG, "call response " + status);
            }
        });
    }

    /**
     * Opens the claw socket, authenticates with authCode and waits for the result.
     */
    private void connectSocket() {
        socket = new WebSocketClient(URI.create(socketUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The first message after the connection opens is {"type":"auth","authCode":...}.
                JSONObject auth = new JSONObject();
                auth.put("type", "auth");
                auth.put("authCode", authCode);
                send(auth.toJSONString());
            }

            @Override
            public void onMessage(String message) {
                LogUtil.i(TAG, message);
                // Only messages whose type is "result" are acted on; any other message is only
                // logged.
                final JSONObject obj = JSONObject.parseObject(message);
                if ("result".equals(obj.getString("type"))) {
                    // onMessage runs on the socket library's own thread, so the dialog is built
                    // through the main handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getIntValue gives 0 when winning is missing, so a missing field
                            // shows the failure text.
                            showResult(obj.getIntValue("winning"));
                        }
                    });
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.i(TAG, "socket closed " + reason);
            }

            @Override
            public void onError(Exception ex) {
                LogUtil.i(TAG, "socket error " + ex.getMessage());
            }
        };
        socket.connect();
    }

    private void send(JSONObject msg) {
        // Commands are dropped without notice while the socket isn't open, that is before connect
        // completes or after it closes.
        if (socket != null && socket.isOpen()) {
            socket.send(msg.toJSONString());
        }
    }

    private void move(String direction) {
        JSONObject msg = new JSONObject();
        msg.put("type", "move");
        // Sends, for example, {"type":"move","direction":"left"}; each tap is one message.
        msg.put("direction", direction);
        send(msg);
    }

    /**
     * Sends the one grab of the game and stops the countdown and the controls.
     */
    private void grab() {
        // Every call after the first returns at once, so at most one grab message goes out per
        // screen.
        if (grabbed) {
            return;
        }
        grabbed = true;
        // Also stops the timer display; the grabbed flag alone would already block a second send.
        handler.removeCallbacks(countdownRunnable);
        b_up.setEnabled(false);
        b_down.setEnabled(false);
        b_left.setEnabled(false);
        b_right.setEnabled(false);
        b_grab.setEnabled(false);
        JSONObject msg = new JSONObject();
        msg.put("type", "grab");
        send(msg);
    }

    private void showResult(int winning) {
        dc_result = new Dialog_Custom(mContext, R.layout.dialog_trycard, 1);
        // Only winning == 1 counts as a win; any other value shows the failure text.
        if (winning == 1) {
            ((TextView) dc_result.getCustomView().findViewById(R.id.tv_text)).setText("抓取成功");
            ((TextView) dc_result.getCustomView().findViewById(R.id.tv_text1)).setText("恭喜，娃娃已放入待领取列表");
        } else {
            ((TextView) dc_result.getCustomView().findViewById(R.id.tv_text)).setText("抓取失败");
            ((TextView) dc_result.getCustomView().findViewById(R.id.tv_text1)).setText("差一点就抓到了，再来一次吧");
        }
        dc_result.getCustomView().findViewById(R.id.b_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog also leaves the game, and the finish() override then does the
                // teardown.
                dc_result.cancel();
                finish();
            }
        });
        dc_result.show();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each direction button sends one move per tap; b_grab goes through grab(), so it
            // shares the guard that allows only one grab.
            switch (v.getId()) {
                case R.id.b_up:
                    move("up");
                    break;
                case R.id.b_down:
                    move("down");
                    break;
                case R.id.b_left:
                    move("left");
                    break;
                case R.id.b_right:
                    move("right");
                    break;
                case R.id.b_grab:
                    grab();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Teardown runs here rather than in onDestroy: the live room's onResume, which reads
     * isfinish_lianmai, runs before this screen is destroyed.
     */
    @Override
    public void finish() {
        super.finish();
        // Removes the countdown so it can't call grab() once the screen is leaving.
        handler.removeCallbacks(countdownRunnable);
        // Set to 1 for the live room's onResume to read.
        MyApplication.isfinish_lianmai = 1;
        // Any exception from the closes is printed and kept inside, so teardown can't make
        // finish() throw.
        try {
            if (conversation != null) {
                conversation.close();
            }
            if (socket != null) {
                socket.close();
            }
            // The view is released after the call that feeds it has been closed.
            video_view.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
