/*
 * Shows a one-to-one text chat with the user whose id comes in the "userId" extra, backed by the
 * chat SDK's conversation for that id. onCreate must bind the views first, because refresh writes
 * into the adapter built there. Opening the screen marks every message read, then refresh rebuilds
 * the list. Sending creates a text message and hands it to the SDK with a callback that only
 * reports failures. The list is refreshed and the input cleared at once, without waiting for that
 * callback.
 */
package com.sellalor.pocketdoctor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文咨询聊天界面（extras: userId 聊天id, userName；regId, status, accessToken 本界面不用）
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIv;
    private TextView titleTv;
    private ListView chatLv;
    private EditText contentEt;
    private Button sendBtn;
    private ArrayAdapter<String> adapter;
    /**
     * Backing list shared with the adapter; refresh clears and refills this same instance, so
     * replacing it would leave the adapter showing the old list.
     */
    private List<String> items = new ArrayList<>();
    private EMConversation conversation;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        userId = getIntent().getStringExtra("userId");
        initViews();
        // Obtained after initViews and before refresh, which dereferences it.
        conversation = EMChatManager.getInstance().getConversation(userId);
        //打开即标记已读
        conversation.markAllMessagesAsRead();
        refresh();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        titleTv = (TextView) findViewById(R.id.title_tv);
        chatLv = (ListView) findViewById(R.id.chat_lv);
        contentEt = (EditText) findViewById(R.id.content_et);
        sendBtn = (Button) findViewById(R.id.send_btn);
        titleTv.setText(getIntent().getStringExtra("userName"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        chatLv.setAdapter(adapter);
        backIv.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
    }

    /**
     * 刷新消息列表：文字显示内容，图片显示[图片]
     */
    private void refresh() {
        // Rebuilt from scratch each time; message types other than text and image are skipped, so
        // the list can be shorter than the conversation.
        items.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            if (message.getType() == EMMessage.Type.TXT) {
                items.add(((TextMessageBody) message.getBody()).getMessage());
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                items.add("[图片]");
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.send_btn:
                String text = contentEt.getText().toString();
                // Input that is only blanks, such as "   ", is ignored, but non-blank text is sent
                // untrimmed, spaces included.
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
                msg.setReceipt(userId);
                msg.addBody(new TextMessageBody(text));
                EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int code, String error) {
                        // The toast goes through runOnUiThread so it is shown on the main thread,
                        // whichever thread the SDK calls onError on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RayUtils.showToastShort(ChatActivity.this, "发送失败");
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
                refresh();
                contentEt.setText("");
                break;
        }
    }
}
