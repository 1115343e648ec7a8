/*
 * Runs a dialer screen that talks to remote phones, called drivers here, through Communication. A
 * keypad fills a read-only number field, and each text change may send a PHONE_SEARCH or
 * PHONE_RECORD request to the selected driver's IP. doRecords joins the chunked replies and posts
 * message 100 to mHandler, which draws them on page 0 of a two-page ViewPager. The selected
 * driver's name and IP live in driverName and driverIp and are saved in the "LannoroTelSettings"
 * preferences, which doDefaultDriver reads back once the service binds. Pushed commands start
 * shoWindowService only when their ring_ip equals the saved DriverIp, and online or offline
 * broadcasts rebuild the driver list on page 1.
 */
package com.lannoro.telephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.telephone.adapter.DrivingAdapter;
import com.lannoro.telephone.adapter.addreess_user;
import com.lannoro.telephone.service.shoWindowService;
import com.lannoro.telephone.utils.ContactUtils;
import com.lannoro.telephone.view.ContactOrRecordsDataDisplay;
import com.lannoro.vis.common.BindCallBack;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.ICommandReceiver;
import com.lannoro.vis.common.IResponseCallback;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the dial button; the keypad keys, the delete key and
 * the number field use the separate clickListener field instead.
 */
public class EaxinMainActivity extends Activity implements View.OnClickListener {

	/**
	 * initContactDriverPageCord fills this in a fixed order: index 0 is the contact or records
	 * list and index 1 is the driver list. Every setCurrentItem(0) and setCurrentItem(1) call
	 * depends on that order.
	 */
	private List<View> mListPager;
	public ViewPager listviewPager;
	private ImageButton btnDial;
	private ListView driverClients;
	private ListView contactCilents;
	public TextView txtDriver;
	private ImageButton btnDelete;
	private View driverLayout;
	private View contactDataLayout;
	private Communication communication;
	private EditText t9numberEditText;
	/**
	 * Holds response chunks until one ends in a batch marker; doRecords joins them in arrival
	 * order and then clears the list.
	 */
	private List<String> listJsonResults = new ArrayList<>();
	/**
	 * Holds the "contact" array from the last complete batch, or an empty array after the current
	 * driver goes offline; mHandler reads it when redrawing page 0.
	 */
	private JSONArray listRecords;
	private Context mContext;
	private TextView btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix,
			btnSeven, btnEight, btnNine, btnZero, btnTen, btnTwelve;
	/**
	 * Base label size in sp. The first character of each key label is drawn at 2 * MSIZE = 30 dip
	 * while the letters stay at 15 sp.
	 */
	private float MSIZE = 15f;
	private int LSIZE = 45;
	private LinearLayout driverChangedButton;
	/**
	 * Assigned at the end of onCreate and registered with communication inside onServiceConnected.
	 */
	private ICommandReceiver icr;
	private String incoming_number;
	private String ring_ip;
	/**
	 * Holds the ring_ip of the latest command. If a later command fails to parse, this keeps the
	 * previous value.
	 */
	private String comCallingIp;
	/**
	 * Shown in txtDriver at start and whenever the selected driver goes offline.
	 */
	private String UNSELECT_DRIVER = "未选择驾驶员";
	private String driverName = "";
	/**
	 * Target IP for the requests and the dial window; an empty string means no driver is selected.
	 */
	private String driverIp = "";
	private String choiceNameForDialog = null;

	private String ipadddresssearch;

	/**
	 * Created on the UI thread, so handleMessage runs there. Message 100 builds a new
	 * ContactOrRecordsDataDisplay bound to the current driverIp, draws listRecords into
	 * contactCilents and switches to page 0.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				ContactOrRecordsDataDisplay contactOrRecordsDataDisplay = new ContactOrRecordsDataDisplay(
						0, listviewPager, contactCilents, driverIp);
				contactOrRecordsDataDisplay
						.showContactOrRecordData(listRecords);
				listviewPager.setCurrentItem(0);
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Holds the last text of the number field, set in afterTextChanged. It stays null until the
	 * field first changes, so the dial button does nothing before that.
	 */
	private String content_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager wm = getWindowManager();
	    // The display size is read only for the log line below.
	    int height = wm.getDefaultDisplay().getHeight();
	    int width = wm.getDefaultDisplay().getWidth();
	    Log.i("test","onCreate: width = "+width +"     ====     height  ="+height);
		// requestWindowFeature must run before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_eaxintel_main_yxtelephone);
		Log.e("newClient", "============我已经执行了============");
		// Pairs with the unregisterReceiver call in onDestroy.
		registerReceiver();
		initLayoutUi();
		txtDriver.setText(UNSELECT_DRIVER);

		// Once binding completes, icr is registered under this package name and doDefaultDriver
		// runs, so the first record request goes out only after the service is connected.
		communication = new Communication(new BindCallBack() {
			@Override
			public void onServiceDisconnected() {

			}

			@Override
			public void onServiceConnected() {
				communication.registCommandReceiver("com.lannoro.telephone", icr);
				Log.e("newClient", "comServiceAidl可以用啦");
				doDefaultDriver();

			}
		});
		mContext = this;

		// Must follow initLayoutUi, because the keypad TextViews it styles are looked up there and
		// would still be null before it.
		initKeyBoard();

		// Parses each pushed command for EAGVIS and ring_ip. Only when ring_ip equals the saved
		// DriverIp does it map MOBILE_CALL to 0 and MOBILE_STOP to 1; any other command becomes -1
		// and starts nothing.
		icr = new ICommandReceiver() {

			@Override
			public void getCommandText(String commandText) {

				if (!TextUtils.isEmpty(commandText)) {
					Log.e(BaseActivity.TAG, "接受的数据为------: " + commandText);
					int a = -1;
					String command = "";
					JSONObject obj = null;

					// If the text is not valid JSON, obj stays null and command stays empty, so
					// the switch below yields -1.
					try {
						obj = new JSONObject(commandText);
						command = obj.getString("EAGVIS");
						comCallingIp = obj.getString("ring_ip");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// One intent to shoWindowService serves both cases; only its extras differ.
					Intent intent = new Intent(EaxinMainActivity.this,
							shoWindowService.class);

					// 比对来电手机的ip和驾驶员的ip
					SharedPreferences shar = getSharedPreferences(
							"LannoroTelSettings", Context.MODE_PRIVATE);
					// An unset driver is an empty string: it toasts "no driver online".
					String driverSettingIp = shar.getString("DriverIp", "");
					if (driverSettingIp.isEmpty()) {
						EagvisApplication.EagToast("当前没有驾驶员上线", Toast.LENGTH_SHORT);
					} else {
						Log.e("Tag", "comCallingIp=" + comCallingIp
								+ ",driverSettingIp=" + driverSettingIp);
						if (comCallingIp != null
								&& comCallingIp.equals(driverSettingIp)) {
							switch (command) {
							case "MOBILE_CALL":
								a = 0;
								break;
							case "MOBILE_STOP":
								a = 1;
								break;
							default:
								a = -1;
								break;
							}
							switch (a) {
							case 0: // 来电
								// A missing incoming_number falls back to a fixed placeholder
								// label before the contact lookup. ring_ip is read a second time
								// for the call_ip extra.
								try {
									incoming_number = obj
											.getString("incoming_number");
								} catch (JSONException e) {
									incoming_number = null;
									e.printStackTrace();
								}

								try {
									if (incoming_number == null) {
										incoming_number = "未知来电";
									}
									ring_ip = obj.getString("ring_ip");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

								if (ring_ip != null) {
									intent.putExtra("call_ip", ring_ip);
								}

								// 根据来电号码查找对应的联系人姓名
								String incoming_name = ContactUtils
										.getInstace()
										.getAllContactName(incoming_number);
								// A number with no matching contact gets a fixed placeholder name,
								// so the service always receives an incoming_name extra.
								if (incoming_name == null) {
									incoming_name = "未知联系人";
								}
								intent.putExtra("incoming_name", incoming_name);
								intent.putExtra("incoming_number",
										incoming_number);
								startService(intent);
								break;

							case 1: // 停止
								// A stop sends only the mobileStop extra, which holds the literal
								// "MOBILE_STOP".
								intent.putExtra("mobileStop", command);
								startService(intent);
								break;

							}
						}
					}
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * Looks up the views and wires their listeners. It must run before initKeyBoard and before any
	 * broadcast or callback touches txtDriver, listviewPager or contactCilents.
	 */
	private void initLayoutUi() {
		mListPager = new ArrayList<View>();
		t9numberEditText = (EditText) findViewById(R.id.et_show_num);
		driverChangedButton = (LinearLayout) findViewById(R.id.change_driver_bottom);
		listviewPager = (ViewPager) findViewById(R.id.address_user_pager);
		txtDriver = (TextView) findViewById(R.id.change_driver_name);
		btnDial = (ImageButton) findViewById(R.id.dial);
		btnDial.setOnClickListener(this);

		// Both pages go into mListPager before the adapter is created over that list.
		initContactDriverPageCord();

		listviewPager.setAdapter(new addreess_user(this, mListPager));

		btnOne = (TextView) findViewById(R.id.btn_1);
		btnTwo = (TextView) findViewById(R.id.btn_2);
		btnThree = (TextView) findViewById(R.id.btn_3);
		btnFour = (TextView) findViewById(R.id.btn_4);
		btnFive = (TextView) findViewById(R.id.btn_5);
		btnSix = (TextView) findViewById(R.id.btn_6);
		btnSeven = (TextView) findViewById(R.id.btn_7);
		btnEight = (TextView) findViewById(R.id.btn_8);
		btnNine = (TextView) findViewById(R.id.btn_9);
		btnTen = (TextView) findViewById(R.id.btn_10);
		btnZero = (TextView) findViewById(R.id.btn_0);
		btnTwelve = (TextView) findViewById(R.id.btn_12);
		btnDelete = (ImageButton) findViewById(R.id.bohao_delete);

		// 为按钮添加监听事件
		btnOne.setOnClickListener(clickListener);
		btnTwo.setOnClickListener(clickListener);
		btnThree.setOnClickListener(clickListener);
		btnFour.setOnClickListener(clickListener);
		btnFive.setOnClickListener(clickListener);
		btnSix.setOnClickListener(clickListener);
		btnSeven.setOnClickListener(clickListener);
		btnEight.setOnClickListener(clickListener);
		btnNine.setOnClickListener(clickListener);
		btnTen.setOnClickListener(clickListener);
		btnZero.setOnClickListener(clickListener);
		btnTwelve.setOnClickListener(clickListener);
		btnDelete.setOnClickListener(clickListener);
		t9numberEditText.setOnClickListener(clickListener);

		// Clearing the field triggers afterTextChanged with empty text, which asks the driver for
		// the full records again.
		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				t9numberEditText.setText("");
				return false;
			}
		});

		// TYPE_NULL keeps the soft keyboard from opening, so only the on-screen keys edit the
		// field.
		t9numberEditText.setInputType(InputType.TYPE_NULL);
		t9numberEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.e("Tag", "----onTextChanged=" + s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.e("Tag", "----beforeTextChanged=" + s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Three or more characters send PHONE_SEARCH with the text as charsequence, an
				// empty field sends PHONE_RECORD, and one or two characters send nothing. For
				// example, typing 1, 3 and 8 sends nothing for "1" and "13", then searches "138".
				Log.e("Tag", "----afterTextChanged=" + s.toString());

				// 获取t9键盘输入的文本内容
				content_edit = t9numberEditText.getText().toString();

				Log.e("Tag", "content_edit的长度:" + content_edit + ","
						+ content_edit.length());

				if (content_edit.length() > 2) {
					// The search is skipped while no driver IP is set.
					if (driverIp.trim().length() > 0) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("EAGVIS", "PHONE_SEARCH");
							jsonObject.put("charsequence", content_edit);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						// The reply goes to doRecords, which only touches views through mHandler,
						// so the thread running this callback does not matter; the returned null
						// is not used here.
						communication.request(driverIp,
								jsonObject.toString(),
								new IResponseCallback() {

									@Override
									public String getResponseResult(
											String jsonResult) {

										doRecords(jsonResult);

										return null;
									}
								});
						Log.e("Tag", "-----------------当前IP地址-----------"
								+ driverIp);
					}
				} else if (content_edit.length() < 1) {
					Log.e("Tag", "删除所有检索条件");
					JSONObject jsonCommand = new JSONObject();
					try {
						jsonCommand.put("EAGVIS", "PHONE_RECORD");
						communication.request(driverIp,
								jsonCommand.toString(), new IResponseCallback() {

									@Override
									public String getResponseResult(
											String jsonResult) {

										doRecords(jsonResult);

										return null;
									}
								});

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		});
	}

	// 按键初始化
	private void initKeyBoard() {

		// Each label's first character, which is the digit, * or #, gets an AbsoluteSizeSpan over
		// index 0 to 1 at 30 dip. The spaces after it only pad the label.
		btnOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanOne = new SpannableString("1      ");
		spanOne.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnOne.setText(spanOne);

		btnTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		SpannableStringBuilder spanTwo_1 = new SpannableStringBuilder("2  ABC");
		// The size_dp dimension is only logged and never applied.
		Log.e("Tag", "size-dp="
				+ getResources().getDimension(R.dimen.size_dp));
		spanTwo_1.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnTwo.setText(spanTwo_1);

		btnThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanThree = new SpannableString("3  DEF");
		spanThree.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnThree.setText(spanThree);

		btnFour.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanFour = new SpannableString("4   GHI");
		spanFour.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnFour.setText(spanFour);

		btnFive.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanFive = new SpannableString("5  JKL");
		spanFive.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnFive.setText(spanFive);

		btnSix.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanSix = new SpannableString("6  MNO");
		spanSix.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnSix.setText(spanSix);

		btnSeven.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanSeven = new SpannableString("7 PQRS");
		spanSeven.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnSeven.setText(spanSeven);

		btnEight.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanEight = new SpannableString("8  TUV");
		spanEight.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnEight.setText(spanEight);

		btnNine.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanNine = new SpannableString("9 WXYZ");
		spanNine.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnNine.setText(spanNine);

		btnTen.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanTen = new SpannableString("*  ");
		spanTen.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnTen.setText(spanTen);

		btnZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanZero = new SpannableString("0  ");
		spanZero.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnZero.setText(spanZero);

		btnTwelve.setTextSize(TypedValue.COMPLEX_UNIT_SP, MSIZE);
		Spannable spanTwelve = new SpannableString("#  ");
		spanTwelve.setSpan(new AbsoluteSizeSpan((int) (2 * MSIZE), true), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnTwelve.setText(spanTwelve);

	}

	/**
	 * 初始化电话簿+驾驶员布局
	 */
	private void initContactDriverPageCord() {
		// 初始化驾驶员通信录布局文件
		driverLayout = LayoutInflater.from(this).inflate(
				R.layout.address_book_pager_yxtelephone, null);
		// The contact page is added before the driver page, which makes the contact page index 0
		// and the driver list index 1.
		driverClients = (ListView) driverLayout.findViewById(R.id.address_list);

		// 初始化电话通信录布局文件
		contactDataLayout = LayoutInflater.from(this).inflate(
				R.layout.contact_pager_yxtelephone, null);
		contactCilents = (ListView) contactDataLayout
				.findViewById(R.id.contact_lv);

		mListPager.add(contactDataLayout);
		mListPager.add(driverLayout);
	}

	/**
	 * Loads the saved driver. When an IP is present it requests PHONE_RECORD, and only a non-null
	 * reply sets txtDriver to the saved name and goes to doRecords. Until the driver answers, the
	 * label keeps its unselected text.
	 */
	private void doDefaultDriver() {
		// 从sharedPreference中取出驾驶员
		SharedPreferences shar = getSharedPreferences("LannoroTelSettings",
				Context.MODE_PRIVATE);
		// driverIp is "" when nothing was saved; then no record request goes out.
		driverName = shar.getString("DriverName", "未选择驾驶员");
		driverIp = shar.getString("DriverIp", "");
		if (driverIp.isEmpty()) {
			EagvisApplication.EagToast("请设置驾驶员", Toast.LENGTH_SHORT);
		} else {
			Log.e("Tag", "默认驾驶员有数据：" + driverName);

			// 下发指令获取通话记录
			JSONObject jsonCommand = new JSONObject();
			try {
				jsonCommand.put("EAGVIS", "PHONE_RECORD");

				communication.request(driverIp, jsonCommand.toString(),
						new IResponseCallback() {

							@Override
							public String getResponseResult(String jsonResult) {
								if (jsonResult != null) {
									Log.e("Tag", "执行了 不为空");
									// txtDriver is a view, so the label change is posted to the UI
									// thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											txtDriver.setText(driverName);
										}
									});

									doRecords(jsonResult);

								} else {
									Log.e("Tag", "执行了 为空");
								}

								return null;
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 键盘监听事件
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each digit, *, and # key inserts its view tag from the layout, not its label text.
			// Every insert changes the field, so afterTextChanged may send a request.
			int viewId = v.getId();
			if (viewId == R.id.btn_1) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_2) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_3) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_4) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_5) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_6) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_7) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.btn_8) {
				numberInput(v.getTag().toString());
			} else if (viewId == R.id.btn_9) {
				numberInput(v.getTag().toString());
			} else if (viewId == R.id.btn_0) {
				numberInput(v.getTag().toString());
			} else if (viewId == R.id.btn_10) {
				numberInput(v.getTag().toString());
			} else if (viewId == R.id.btn_12) {
				numberInput(v.getTag().toString());

			} else if (viewId == R.id.bohao_delete) {
				deleteInputNumber();
			} else if (viewId == R.id.et_show_num) {
				// 点击t9号码输入框时,设置choiceNameForDialog为null
				choiceNameForDialog = null;
			}
		}
	};

	// onClick的方法对号码进行点击处理；
	private void numberInput(String strNumber) {
		// Input stops at 11 characters. The character goes in at the cursor and the cursor moves
		// past it; for example, "135" with the cursor at 1 and key "8" gives "1835" with the
		// cursor at 2. The second getSelectionStart is read before setText, so it equals index.
		if (t9numberEditText.getText().toString().length() < 11) {
			int index = t9numberEditText.getSelectionStart();
			String strEnteredNumber = t9numberEditText.getText().toString();

			t9numberEditText.setText(strEnteredNumber.substring(0, index)
					+ strNumber
					+ strEnteredNumber.substring(
							t9numberEditText.getSelectionStart(),
							strEnteredNumber.length()));
			t9numberEditText.setSelection(index + 1, index + 1);
		}
	}

	// 删除键的方法对号码进行点击处理；
	private void deleteInputNumber() {
		// Removes the character before the cursor, and does nothing at position 0. For example,
		// "1835" with the cursor at 2 becomes "135" with the cursor at 1.
		int index = t9numberEditText.getSelectionStart();
		if (index > 0) {
			String strEnteredNumber = t9numberEditText.getText().toString();
			t9numberEditText.setText(strEnteredNumber.substring(0, index - 1)
					+ strEnteredNumber.substring(
							t9numberEditText.getSelectionStart(),
							strEnteredNumber.length()));
			t9numberEditText.setSelection(index - 1, index - 1);
		}
	}

	// 注册广播事件
	public void registerReceiver() {
		// The receiver reads a "flag" extra of "offline" or "online" and an "ip" extra from
		// broadcasts on these three actions.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lannoro.vis.receiver");
		filter.addAction("userinfo");
		filter.addAction("monitor");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Passes the typed text and driverIp to ContactOrRecordsDataDisplay's window. Text longer
		// than 11 characters only shows a toast.
		if (v.getId() == R.id.dial) {
			Log.e("Tag", "IP地址:" + driverIp);
			if (content_edit != null) {
				if (driverIp != null) {
					if (content_edit.length() <= 11) {
						ContactOrRecordsDataDisplay.getINSTANCE()
								.showWindown(content_edit, driverIp);
					} else {
						EagvisApplication.EagToast("您输入的号码有误,请重新输入", Toast.LENGTH_SHORT);
					}
				}
			}
		}
	}

	/**
	 * On offline, the current driver's label is reset and page 0 is emptied, then the driver list
	 * is rebuilt. On online, the IP is recorded; the current driver reloads through
	 * doDefaultDriver, and any other IP rebuilds the list.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String flag = intent.getStringExtra("flag");
			if (flag.equals("offline")) {
				String ip = intent.getStringExtra("ip");
				if (driverIp.equals(ip)) {
					Log.e("newClient", "当前 ip 下线!!");
					txtDriver.setText(UNSELECT_DRIVER);
					listRecords = new JSONArray();
					ContactOrRecordsDataDisplay contactOrRecordsDataDisplay = new ContactOrRecordsDataDisplay(
							0, listviewPager, contactCilents, driverIp);
					contactOrRecordsDataDisplay
							.showContactOrRecordData(listRecords);
				}
				// changeDriverOnClick switches to page 1, so this call brings page 0 back in
				// front.
				changeDriverOnClick(driverChangedButton);// 更新设备列表
				listviewPager.setCurrentItem(0);
			} else if (flag.equals("online")) {
				String ip = intent.getStringExtra("ip");
				saveOnlineIp.add(ip);
				if (driverIp.equals(ip)) {
					doDefaultDriver();
				} else {
					changeDriverOnClick(driverChangedButton);// 更新设备列表
					listviewPager.setCurrentItem(0);
				}
				Log.e("newClient", "上线广播");

			}
		}
	};

	/**
	 * One IP is appended for each online broadcast, duplicates included.
	 */
	List<String> saveOnlineIp = new ArrayList<String>();

	/**
	 * 按键监听
	 */
	public void changeDriverOnClick(View view) {
		Log.e("newClient", "事件：changeDriverOnClick：");
		// The driver list is rebuilt from communication.getEagvisClients(), where each key
		// is an ip and each value is a JSON string. The key is copied into the "Ip" field, and
		// entries that fail to parse are skipped.
		ContactOrRecordsDataDisplay.getINSTANCE().getRefresh();
		// A null view skips the rebuild, so only the getRefresh call above runs.
		if (view != null) {
			listviewPager.setCurrentItem(1);
			
			final List<JSONObject> drivingList = new ArrayList<>();
			JSONObject eagvisClients = communication.getEagvisClients();
			Log.e("newClient", "获取手机列表："+eagvisClients);
			Iterator<String> iterator = eagvisClients.keys();
			while (iterator.hasNext()) {
				String next;
				try {
					next = iterator.next();
					// A value that is not a String fails this cast, lands in the generic catch and
					// leaves that entry out.
					String string = (String) eagvisClients.get(next);
					try {
						JSONObject jsonObject = new JSONObject(string);
						jsonObject.put("Ip", next);
						drivingList.add(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A new adapter is built on every rebuild. initClientsLv captures the same
			// drivingList, so a tapped position indexes exactly the rows the adapter shows.
			final DrivingAdapter drivingAdapter = new DrivingAdapter(this,
					drivingList);
			if (driverClients != null) {
				// 将获取到的驾驶员IP,Nick数据list设置给适配器
				driverClients.setAdapter(drivingAdapter);
				drivingAdapter.refreshDriverList(drivingList);
				initClientsLv(driverClients, drivingList);
			}else{
				Log.e("newClient", "没有刷新列表");
			}
		}
	}

	// 根据获取的驾驶员IP信息，手机号Nick作出处理
	private void initClientsLv(final ListView maddress_user_lv,
			final List<JSONObject> drivingList) {
		// A tap makes that row the current driver: it reads Nick and Ip, updates the label, saves
		// both, shows a toast and requests PHONE_RECORD from that IP. A row with Nick but no Ip
		// throws after driverName has already changed, and nothing after that runs.
		maddress_user_lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						if (drivingList != null && drivingList.size() > 0) {
							try {
								driverName = drivingList.get(position).get(
										"Nick").toString();
								driverIp = drivingList.get(position).get("Ip")
										.toString();

								txtDriver.setText(driverName);

								SharedPreferences shar = getSharedPreferences(
										"LannoroTelSettings",
										Context.MODE_PRIVATE);// 载入首选项
								SharedPreferences.Editor editor = shar.edit();// 读写权
								editor.putString("DriverName", driverName);
								editor.putString("DriverIp", driverIp);
								// commit writes synchronously; the saved DriverIp is the value icr
								// compares with each command's ring_ip.
								editor.commit();// 保存

								EagvisApplication.EagToast("您已设置"
										+ driverName + "为驾驶员", Toast.LENGTH_SHORT);

								JSONObject json = new JSONObject();
								try {
									json.put("EAGVIS", "PHONE_RECORD");

									communication.request(drivingList
											.get(position).getString("Ip"),
											json.toString(),
											new IResponseCallback() {

												@Override
												public String getResponseResult(
														String jsonResult) {

													doRecords(jsonResult);

													return null;
												}
											});
								} catch (JSONException e1) {
									e1.printStackTrace();
								}

								Log.e("Tag",
										"用户的ip地址"
												+ String.valueOf(drivingList
														.get(position)));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}

	/**
	 * @param data
	 *            解析设备返回数据
	 */
	private void doRecords(String data) {

		// Every non-null chunk is buffered. A null reply is only logged and leaves earlier
		// buffered chunks waiting.
		Log.e("Tag", "newClient GET ALL手机端响应数据：" + data);
		if (data != null) {
			Message msg = mHandler.obtainMessage();
			listJsonResults.add(data);
			String strJsonRecords = "";

			// A response may arrive in several chunks; each is buffered in listJsonResults and
			// only a chunk ending in "@@#@" or "####" closes the batch. The last four characters
			// (or all of a shorter chunk) are read as the marker.
			String endMarker = data.substring(Math.max(0, data.length() - 4),
					data.length());
			if (endMarker.equals("@@#@")) {
				for (int i = 0; i < listJsonResults.size(); i++) {
					strJsonRecords += (listJsonResults.get(i));
				}
				try {
					// If parsing fails, listRecords keeps its previous array and message 100 still
					// redraws that array.
					listRecords = new JSONObject(strJsonRecords)
							.getJSONArray("contact");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Callbacks from communication.request can run off the UI thread, so the
				// list is redrawn by posting message 100 to mHandler rather than touching views
				// here.
				msg.what = 100;
				mHandler.sendMessage(msg);
				// The buffer is cleared only after a marker, so chunks without one wait for later
				// calls.
				listJsonResults.clear();
			} else if (endMarker.equals("####")) {

				for (int i = 0; i < listJsonResults.size(); i++) {
					strJsonRecords += (listJsonResults.get(i));
				}
				Log.e("Tag", "data=" + strJsonRecords);
				try {
					JSONObject jsonObject = new JSONObject(strJsonRecords);
					JSONObject jsonObject1 = jsonObject
							.getJSONObject("phone_ip");
					// ipadddresssearch is set only by "####" batches, from the phone_ip object.
					ipadddresssearch = jsonObject1.getString("ipadddress");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					listRecords = new JSONObject(strJsonRecords)
							.getJSONArray("contact");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This branch obtains a fresh message; the one obtained at the top of the method
				// is used only by the "@@#@" branch.
				Message message = mHandler.obtainMessage();
				message.what = 100;
				mHandler.sendMessage(message);
				listJsonResults.clear();

			}
		} else {
			Log.e("Tag", "数据为空");
		}
	}
}
