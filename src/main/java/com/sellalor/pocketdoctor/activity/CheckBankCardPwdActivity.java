/*
 * Collects a six-digit cash password through six one-character boxes and then submits a withdrawal
 * request. The request carries bank card, amount, account, doctor and token values received as
 * Intent extras. A shared TextWatcher moves focus forward as each digit is typed. Focus listeners
 * push focus back to the first earlier box that is still empty, and the delete key clears the last
 * filled box. On confirm, checkValue joins the six digits. The DES3-encoded parameters are then
 * posted with the button disabled, and the handler re-enables it and acts on the server's result
 * code.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述:输入银行卡密码并申请提现
 * 
 */
public class CheckBankCardPwdActivity extends Activity implements View.OnClickListener {
	private ImageView backIv;
	private EditText pwd1Et, pwd2Et, pwd3Et, pwd4Et, pwd5Et, pwd6Et;
	/**
	 * Per-box cached digits. The watcher sets them and onKeyDown clears them, and the focus guards
	 * and delete logic rely on them; checkValue reads the EditTexts instead.
	 */
	private String pwd1Value = "";
	private String pwd2Value = "";
	private String pwd3Value = "";
	private String pwd4Value = "";
	private String pwd5Value = "";
	private String pwd6Value = "";

	private String docId;
	private String accessToken;
	private String codeId;
	private String acctId;
	private String amount;
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_bank_card_pwd);

		docId = getIntent().getStringExtra("docId");
		accessToken = getIntent().getStringExtra("accessToken");
		codeId = getIntent().getStringExtra("codeId");
		acctId = getIntent().getStringExtra("acctId");
		amount = getIntent().getStringExtra("amount");

		backIv = (ImageView) findViewById(R.id.back_iv);
		pwd1Et = (EditText) findViewById(R.id.pwd_1_et);
		pwd2Et = (EditText) findViewById(R.id.pwd_2_et);
		pwd3Et = (EditText) findViewById(R.id.pwd_3_et);
		pwd4Et = (EditText) findViewById(R.id.pwd_4_et);
		pwd5Et = (EditText) findViewById(R.id.pwd_5_et);
		pwd6Et = (EditText) findViewById(R.id.pwd_6_et);

		findViewById(R.id.enter_btn).setOnClickListener(this);
		backIv.setOnClickListener(this);

		// One watcher serves all six boxes. Because the Editable doesn't say which box changed,
		// afterTextChanged uses the focused box to decide.
		pwd1Et.addTextChangedListener(textWatcher);
		pwd2Et.addTextChangedListener(textWatcher);
		pwd3Et.addTextChangedListener(textWatcher);
		pwd4Et.addTextChangedListener(textWatcher);
		pwd5Et.addTextChangedListener(textWatcher);
		pwd6Et.addTextChangedListener(textWatcher);

		// Each box may keep focus only if the box before it has a cached digit. For example, with
		// boxes 1 and 2 filled, tapping box 4 sends focus to box 3. Box 3 keeps it because
		// pwd2Value is set.
		pwd2Et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(pwd1Value)) {
					pwd2Et.clearFocus();
					pwd1Et.requestFocus();
				}
			}
		});

		pwd3Et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(pwd2Value)) {
					pwd3Et.clearFocus();
					pwd2Et.requestFocus();
				}
			}
		});

		pwd4Et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(pwd3Value)) {
					pwd4Et.clearFocus();
					pwd3Et.requestFocus();
				}
			}
		});

		pwd5Et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(pwd4Value)) {
					pwd5Et.clearFocus();
					pwd4Et.requestFocus();
				}
			}
		});

		pwd6Et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(pwd5Value)) {
					pwd6Et.clearFocus();
					pwd5Et.requestFocus();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_iv:
				finish();
				break;
			case R.id.enter_btn:
				// checkValue also stores the joined digits in pwd, which is used below, so it must
				// run before the parameters are built.
				if(checkValue()){
					Map<String, String> params = new HashMap<>();

					// codeId is sent as the bank card id. Every parameter is passed through
					// Des3.encode before it is posted.
					params.put("bankCardId", Des3.encode(codeId));
					params.put("cashAmount", Des3.encode(amount));
					params.put("acctId", Des3.encode(acctId));
					params.put("docId", Des3.encode(docId));
					params.put("cashPwd", Des3.encode(pwd));
					params.put("accessToken", Des3.encode(accessToken));

					RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
					VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST, "/app/doctor/cashApplication.do", params,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject jsonObject) {
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("info", jsonObject.toString());
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							// The button is re-enabled on failure so the user can retry.
							findViewById(R.id.enter_btn).setEnabled(true);
							RayUtils.showToastShort(CheckBankCardPwdActivity.this, getString(R.string.network_error_tips));
						}
					});
					// The button is disabled before the request is queued to block repeat submits
					// until the handler or the error callback re-enables it.
					v.setEnabled(false);
					queue.add(volleyRequest);
				}
				break;
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The watcher acts only when a box holds exactly one character. Clearing a box with
			// setText("") gives length 0 and so does not move focus.
			if (editable.toString().length() == 1) {
				if (pwd1Et.isFocused()) {
					pwd1Value = editable.toString();
					pwd1Et.clearFocus();
					pwd2Et.requestFocus();
				} else if (pwd2Et.isFocused()) {
					pwd2Value = editable.toString();
					pwd2Et.clearFocus();
					pwd3Et.requestFocus();
				} else if (pwd3Et.isFocused()) {
					pwd3Value = editable.toString();
					pwd3Et.clearFocus();
					pwd4Et.requestFocus();
				} else if (pwd4Et.isFocused()) {
					pwd4Value = editable.toString();
					pwd4Et.clearFocus();
					pwd5Et.requestFocus();
				} else if (pwd5Et.isFocused()) {
					pwd5Value = editable.toString();
					pwd5Et.clearFocus();
					pwd6Et.requestFocus();
				} else if (pwd6Et.isFocused()) {
					// The sixth box has no next box, so the soft keyboard is hidden instead.
					pwd6Value = editable.toString();
					InputMethodManager inputMethodManager = (InputMethodManager)CheckBankCardPwdActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(pwd6Et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	};

	// 删除键事件：从最后一位开始清空已输入的密码
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Focus is cleared first so that only the box being emptied ends up focused. The scan runs
		// from box 6 down to box 1 and empties the highest filled box. For example, with digits in
		// boxes 1–3, one press clears box 3 and focuses it, and the next press clears box 2.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			clearFocus();
			if (!TextUtils.isEmpty(pwd6Value)) {
				pwd6Value = "";
				pwd6Et.setText("");
				pwd6Et.requestFocus();
			} else if (!TextUtils.isEmpty(pwd5Value)) {
				pwd5Value = "";
				pwd5Et.setText("");
				pwd5Et.requestFocus();
			} else if (!TextUtils.isEmpty(pwd4Value)) {
				pwd4Value = "";
				pwd4Et.setText("");
				pwd4Et.requestFocus();
			} else if (!TextUtils.isEmpty(pwd3Value)) {
				pwd3Value = "";
				pwd3Et.setText("");
				pwd3Et.requestFocus();
			} else if (!TextUtils.isEmpty(pwd2Value)) {
				pwd2Value = "";
				pwd2Et.setText("");
				pwd2Et.requestFocus();
			} else if (!TextUtils.isEmpty(pwd1Value)) {
				pwd1Value = "";
				pwd1Et.setText("");
				pwd1Et.requestFocus();
			}
			// The delete key is consumed even when every box is already empty.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes focus from whichever box currently holds it.
	 */
	private void clearFocus() {
		if (pwd1Et.isFocused()) {
			pwd1Et.clearFocus();
		}
		if (pwd2Et.isFocused()) {
			pwd2Et.clearFocus();
		}
		if (pwd3Et.isFocused()) {
			pwd3Et.clearFocus();
		}
		if (pwd4Et.isFocused()) {
			pwd4Et.clearFocus();
		}
		if (pwd5Et.isFocused()) {
			pwd5Et.clearFocus();
		}
		if (pwd6Et.isFocused()) {
			pwd6Et.clearFocus();
		}
	}

	private boolean checkValue(){
		boolean flag=true;
		// The password is built from the box texts, not from the cached values. For example, five
		// filled boxes give a length of 5, which fails the check and shows a toast.
		pwd = pwd1Et.getText().toString()
				+ pwd2Et.getText().toString()
				+ pwd3Et.getText().toString()
				+ pwd4Et.getText().toString()
				+ pwd5Et.getText().toString()
				+ pwd6Et.getText().toString();
		if (pwd.length() != 6){
				RayUtils.showToastShort(CheckBankCardPwdActivity.this, "请正确输入密码");
				flag=false;
		}
		return flag;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The button is re-enabled first, so it comes back for every outcome, including a
			// reply that fails to parse.
			findViewById(R.id.enter_btn).setEnabled(true);
			Bundle data = msg.getData();
			String val = data.getString("info");

			try {
				JSONObject jsonObject = new JSONObject(val);

				String resultCode = jsonObject.getString("resultCode");

				// Result "1" means success and closes the screen. "10006" means the token has
				// expired, and "0" means a wrong password. Any other code gets the generic toast.
				if (resultCode.equals("1")) {
					RayUtils.showToastShort(CheckBankCardPwdActivity.this, "申请提现成功");
					finish();
				} else if (resultCode.equals("10006")) {
					RayUtils.showToastShort(CheckBankCardPwdActivity.this, "token过期，请重新登录");
					Intent it = new Intent(CheckBankCardPwdActivity.this, LoginActivity.class);

					// 清空本地用户id
					SharedPreferences sp = CheckBankCardPwdActivity.this.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("userId", "");
					editor.commit();

					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(it);
				} else if (resultCode.equals("0")) {
					// 密码错误
					RayUtils.showToastShort(CheckBankCardPwdActivity.this, "密码不正确");
				} else {
					RayUtils.showToastShort(CheckBankCardPwdActivity.this, getString(R.string.network_error_tips));
				}
			} catch (Exception e) {
				// A reply that fails to parse, or that has no resultCode, gets the generic network
				// error toast.
				RayUtils.showToastShort(CheckBankCardPwdActivity.this, getString(R.string.network_error_tips));
			}
		}
	};
}
