/*
 * Shows a doctor's schedule for the current or the next month as a calendar and lets them toggle
 * morning ("am") and afternoon ("pm") slots per day, then upload the result. Server slots are
 * fetched by POST into list, and local taps are kept apart in appList. getShowList merges the two
 * for display: a pair present in both cancels out. getSaveList turns the same pair into a deletion
 * record for the upload. After a successful save the month is fetched again, which refills list
 * and empties appList.
 */
package com.sellalor.pocketdoctor.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.CalendarModel;
import com.sellalor.pocketdoctor.model.PaibanModel;
import com.sellalor.pocketdoctor.util.RayUtils;
import com.sellalor.pocketdoctor.view.CalendarCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置排班
 */

public class PaibanActivity extends AppCompatActivity implements View.OnClickListener, CalendarCardView.OnCellClickListener {
    private static final String TAG = PaibanActivity.class.getSimpleName();

    private ImageView backIv;

    private TextView monthTv;
    private View monthLineV;

    private View nextMonthLineV;
    private TextView nextMonthTv;

    private LinearLayout settingLyt;
    private RelativeLayout amRyt;
    private ImageView amIv;
    private RelativeLayout pmRyt;
    private ImageView pmIv;
    private Button saveBtn;

    private TextView amTv;
    private TextView pmTv;

    /**
     * Slots last returned by the server for the selected month. It is cleared and refilled in
     * place, never reassigned, so the CalendarCardView built with this object keeps pointing at
     * current data.
     */
    private List<PaibanModel> list = new ArrayList<>();
    /**
     * Local taps not yet saved, one entry per date and time. An entry matching one in list means
     * "remove that slot", and any other entry means "add it". It is emptied whenever a fetch
     * succeeds.
     */
    private List<PaibanModel> appList = new ArrayList<>();

    /**
     * For a month from 1 to 12, onCreate derives nextMonth and nextYear from these, so month 12
     * gives next month 1 in year + 1.
     */
    private int year;
    private int month;
    private int nextMonth;
    private int nextYear;
    //当前天号
    private int day;

    /**
     * Equals either month or nextMonth and picks which tab is highlighted and which date the
     * requests send.
     */
    private int selectedMonth;

    private FrameLayout calendarCardFyt;
    private CalendarCardView mCalendarCardView;

    /**
     * Last future day tapped on the calendar. The am/pm toggles build their rangeDate from it.
     */
    private CalendarModel selectedCalendarModel;

    /**
     * Mirror the am/pm icons of the day shown in the setting panel. showSetting sets them from the
     * merged list, and onClick flips them.
     */
    private boolean isAmSelected = false;
    private boolean isPmSelected = false;

    /**
     * Re-enables the save button whatever the outcome. Only a resultCode of "1" counts as saved;
     * the month is then loaded again, so that list holds the saved slots with their ids.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ("1".equals(msg.getData().getString("resultCode"))) {
                //保存成功
                RayUtils.showToastShort(PaibanActivity.this, "保存成功！");
                getNetworkData();
            } else {
                //保存失败
                RayUtils.showToastShort(PaibanActivity.this, getString(R.string.network_error_tips));
            }
            saveBtn.setClickable(true);
            saveBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    };

    /**
     * Created with no looper argument, so it runs on the thread that constructs the activity, and
     * the UI calls below happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");

            JSONArray array;
            JSONObject root;
            JSONObject json;
            try {
                root = new JSONObject(info);
                if (root.getString("resultCode").equals("1")) {
                    array = root.getJSONArray("resultData");
                    // Every entry is parsed into a separate list first. A missing key throws
                    // before list is touched, so the previous data stays on screen and only the
                    // error toast appears.
                    List<PaibanModel> mList = new ArrayList<PaibanModel>();
                    for (int i = 0; i < array.length(); i++) {
                        json = array.getJSONObject(i);

                        PaibanModel paibanModel = new PaibanModel();
                        paibanModel.setId(json.getString("id"));
                        paibanModel.setRangeDate(json.getString("rangeDate"));
                        paibanModel.setRangeTime(json.getString("rangeTime"));
                        paibanModel.setTag(json.getInt("tag"));

                        mList.add(paibanModel);
                    }
                    list.clear();
                    // Any unsaved taps are dropped, because they may belong to the other month or
                    // were just uploaded.
                    appList.clear();
                    list.addAll(mList);

                    mCalendarCardView.setSelectedList(list);
                    mCalendarCardView.update();
                } else {
                    //网络请求失败

                    RayUtils.showToastShort(PaibanActivity.this, getString(R.string.network_error_tips));
                }


            } catch (Exception e) {
                RayUtils.showToastShort(PaibanActivity.this, getString(R.string.network_error_tips));
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paiban);

        // nextMonth wraps with modulo: month 5 gives 5 % 12 + 1 = 6 and year + 0, while month 12
        // gives 1 and year + 12 / 12 = year + 1.
        year = RayUtils.getYear();
        month = RayUtils.getMonth();
        nextMonth = month % 12 + 1;
        nextYear = year + month / 12;
        day = RayUtils.getCurrentMonthDay();
        selectedMonth = month;
        initViews();

        // Without a connection nothing is fetched and the calendar starts from the empty list.
        if (RayUtils.isNetworkConnect(this)) {
            getNetworkData();
        }
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        backIv.setOnClickListener(this);

        monthTv = (TextView) findViewById(R.id.month_tv);
        monthLineV = findViewById(R.id.month_line_v);
        nextMonthLineV = findViewById(R.id.next_month_line_v);
        nextMonthTv = (TextView) findViewById(R.id.next_month_tv);
        settingLyt = (LinearLayout) findViewById(R.id.setting_lyt);
        amRyt = (RelativeLayout) findViewById(R.id.am_ryt);
        amIv = (ImageView) findViewById(R.id.am_iv);
        pmRyt = (RelativeLayout) findViewById(R.id.pm_ryt);
        pmIv = (ImageView) findViewById(R.id.pm_iv);
        amTv = (TextView) findViewById(R.id.am_tv);
        pmTv = (TextView) findViewById(R.id.pm_tv);
        saveBtn = (Button) findViewById(R.id.save_btn);

        amRyt.setOnClickListener(this);
        pmRyt.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // initMonthTextView greys both tabs, then the current-month tab is coloured, so it starts
        // out as the selected one.
        monthTv.setText(month + "月");
        nextMonthTv.setText(nextMonth + "月");
        initMonthTextView();
        monthTv.setTextColor(getResources().getColor(R.color.colorPrimary));
        monthLineV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        monthTv.setOnClickListener(this);
        nextMonthTv.setOnClickListener(this);

        calendarCardFyt = (FrameLayout) findViewById(R.id.calendar_card_fyt);
        // The activity is passed as the cell click listener, so taps on days arrive in clickDate.
        mCalendarCardView = new CalendarCardView(this, this, list);
        calendarCardFyt.addView(mCalendarCardView);

    }

    /**
     * Resets both tabs to the unselected look. Callers then colour the chosen tab.
     */
    private void initMonthTextView() {
        monthTv.setTextColor(Color.BLACK);
        nextMonthTv.setTextColor(Color.BLACK);

        monthLineV.setBackgroundColor(getResources().getColor(R.color.lineColor));
        nextMonthLineV.setBackgroundColor(getResources().getColor(R.color.lineColor));
    }

    //请求网络
    private void getNetworkData() {
        Map<String, String> params = new HashMap<>();

        String specifyDate;
        // Builds a yyyyMMdd string with month and day padded to two digits (month 5 becomes "05").
        // The current month asks from today onwards, and the next month asks from its first day,
        // e.g. month 1 of nextYear gives nextYear + "0101".
        if (selectedMonth == month) {
            specifyDate = year + "" + (selectedMonth > 9 ? selectedMonth : ("0" + selectedMonth)) + (day > 9 ? day : ("0" + day));
        } else {
            specifyDate = nextYear + "" + (selectedMonth > 9 ? selectedMonth : ("0" + selectedMonth)) + "01";
        }


        // Each value is encrypted separately with Des3.encode. docId is read from the "sp_user"
        // preferences and is empty if none was stored.
        params.put("docId", Des3.encode(getSharedPreferences("sp_user", MODE_PRIVATE).getString("docId", "")));
        params.put("userType", Des3.encode("doctor"));
        params.put("apecifyDate", Des3.encode(specifyDate));

        RequestQueue mQueue = PocketDoctorApplication.getInstance().getRequestQueue();

        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/docter/getDocArrageInfo.do", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i(TAG, jsonObject.toString());

                        // The raw JSON is passed as a string in a Bundle, and the handler does all
                        // parsing and list updates.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("info", jsonObject.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                volleyError.printStackTrace();
                RayUtils.showToastShort(PaibanActivity.this, getString(R.string.network_error_tips));

            }
        });
        mQueue.add(request);
    }

    /**
     * Unlike the fetch, the docId, the date and the slot array are wrapped in one JSON object,
     * which is encrypted as a single "rangeInfo" value.
     */
    private void saveData() {
        Map<String, String> params = new HashMap<>();

        List<PaibanModel> saveList = getSaveList();

        JSONObject root = new JSONObject();
        try {
            root.put("docId", getSharedPreferences("sp_user", MODE_PRIVATE).getString("docId", ""));

            // Same yyyyMMdd rule as getNetworkData: today for the current month, the first day for
            // the next month.
            String specifyDate;
            if (selectedMonth == month) {
                specifyDate = year + "" + (selectedMonth > 9 ? selectedMonth : ("0" + selectedMonth)) + (day > 9 ? day : ("0" + day));
            } else {
                specifyDate = nextYear + "" + (selectedMonth > 9 ? selectedMonth : ("0" + selectedMonth)) + "01";
            }

            root.put("specifyDate", specifyDate);

            JSONArray array = new JSONArray();
            JSONObject json;
            // Each record carries its server id (if any), the date, "am" or "pm", and a tag. Added
            // slots have tag 1, and getSaveList gives deletions their own copies.
            for (int i = 0; i < saveList.size(); i++) {
                json = new JSONObject();
                PaibanModel p = saveList.get(i);
                json.put("id", p.getId());
                json.put("rangeDate", p.getRangeDate());
                json.put("rangeTime", p.getRangeTime());
                json.put("tag", p.getTag());

                array.put(json);
            }

            root.put("docRangeInfo", array);

            params.put("rangeInfo", Des3.encode(root.toString()));
        } catch (Exception e) {
            // The save button was disabled by onClick, so it is turned back on here, because
            // saveHandler will not be reached on this path.
            saveBtn.setClickable(true);
            saveBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            e.printStackTrace();
        }

        RequestQueue mQueue = PocketDoctorApplication.getInstance().getRequestQueue();

        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/docter/pushDocRangeInfo.do", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // If the response has no resultCode, the Bundle stays empty. saveHandler
                        // then sees null, reports failure and re-enables the button.
                        try {
                            bundle.putString("resultCode", jsonObject.getString("resultCode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        msg.setData(bundle);
                        saveHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP error never reaches saveHandler, so the button is re-enabled
                // here too.
                saveBtn.setClickable(true);
                saveBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                volleyError.printStackTrace();
                RayUtils.showToastShort(PaibanActivity.this, getString(R.string.network_error_tips));

            }
        });
        mQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.month_tv:
                // Tapping the tab that is already selected does nothing, which avoids a repeat
                // fetch. The calendar switches month at once, while its slots arrive later through
                // handler.
                if (selectedMonth != month) {
                    selectedMonth = month;
                    initMonthTextView();
                    monthTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    monthLineV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    mCalendarCardView.modifyMonth(year, selectedMonth);
                    mCalendarCardView.update();

                    // Offline, no fetch is made, so list and appList keep whatever they held for
                    // the other month.
                    if (RayUtils.isNetworkConnect(this)) {
                        getNetworkData();
                    }
                }
                break;
            case R.id.next_month_tv:
                if (selectedMonth != nextMonth) {
                    selectedMonth = nextMonth;
                    initMonthTextView();
                    nextMonthTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    nextMonthLineV.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    mCalendarCardView.modifyMonth(nextYear, selectedMonth);
                    mCalendarCardView.update();

                    if (RayUtils.isNetworkConnect(this)) {
                        getNetworkData();
                    }

                }
                break;
            // settingClickAction adds or removes the slot in appList first. The flag and icon are
            // then flipped, which assumes showSetting set them to match the day's merged state.
            case R.id.am_ryt:
                //上午
                settingClickAction("am");
                if (isAmSelected) {
                    isAmSelected = false;
                    amIv.setImageResource(R.drawable.ic_unselected);
                } else {
                    isAmSelected = true;
                    amIv.setImageResource(R.drawable.ic_selected);
                }
                break;
            case R.id.pm_ryt:
                //下午
                settingClickAction("pm");
                if (isPmSelected) {
                    isPmSelected = false;
                    pmIv.setImageResource(R.drawable.ic_unselected);
                } else {
                    isPmSelected = true;
                    pmIv.setImageResource(R.drawable.ic_selected);
                }
                break;
            // The button stays grey and unclickable until the save ends, whether it succeeds,
            // fails or throws while building the payload.
            case R.id.save_btn:
                //保存
                saveBtn.setClickable(false);
                saveBtn.setBackgroundColor(Color.GRAY);
                saveData();
                break;
        }
    }

    /**
     * Toggles one slot of selectedCalendarModel in appList: a second tap on the same slot removes
     * the first tap's entry instead of adding a duplicate. Example: a server "am" slot on day d
     * tapped once gives appList = [{d, am}], which getShowList cancels against list, so the day
     * shows "am" as off.
     */
    private void settingClickAction(String rangeTime) {
        boolean has = checkIsSelected(appList, selectedCalendarModel, rangeTime);

        PaibanModel m = new PaibanModel();
        m.setRangeDate(RayUtils.getDateStringFromInt(selectedCalendarModel.year, selectedCalendarModel.month, selectedCalendarModel.day));
        m.setRangeTime(rangeTime);
        m.setTag(1);

        //如果已经选中
        if (has) {
            // Removes only the first match. The has check keeps appList free of duplicates, so one
            // match is all there is.
            for (int i = 0; i < appList.size(); i++) {
                PaibanModel model = appList.get(i);
                if (model.getRangeDate().equals(m.getRangeDate()) && model.getRangeTime().equals(rangeTime)) {
                    appList.remove(i);
                    break;
                }
            }
        } else {
            // New local entries have no id and tag 1.
            appList.add(m);
        }
        // The calendar always shows the merged view, never list or appList alone.
        mCalendarCardView.setSelectedList(getShowList());
        mCalendarCardView.update();
    }

    /**
     * Called by CalendarCardView for each tapped cell. Only a day in the current month before
     * today hides the panel. Any day of another month, and today itself, open it.
     */
    @Override
    public void clickDate(CalendarModel calendarModel) {
        //如果过去的时间，现在不可选中
        if (calendarModel.month == RayUtils.getMonth() && calendarModel.day < RayUtils.getCurrentMonthDay()) {
            settingLyt.setVisibility(View.GONE);
        } else {
            selectedCalendarModel = calendarModel;
            showSetting(calendarModel);
        }
    }

    /**
     * Starts from a fully reset panel, then marks each slot that is on for this day in the merged
     * list. A slot with tag 2 is also made unclickable and greyed out, so the doctor cannot toggle
     * it.
     */
    private void showSetting(CalendarModel calendarModel) {
        initSettingValue();
        String rangeDate = RayUtils.getDateStringFromInt(calendarModel.year, calendarModel.month, calendarModel.day);

        List<PaibanModel> pList = getShowList();
        PaibanModel model;
        for (int i = 0; i < pList.size(); i++) {
            model = pList.get(i);
            if (model.getRangeDate().equals(rangeDate)) {
                if (model.getRangeTime().equals("am")) {
                    //上午被占用
                    if (model.getTag() == 2) {
                        amRyt.setClickable(false);
                        amTv.setTextColor(Color.GRAY);
                    }
                    amIv.setImageResource(R.drawable.ic_selected);
                    isAmSelected = true;
                } else {
                    //下午被占用
                    if (model.getTag() == 2) {
                        pmRyt.setClickable(false);
                        pmTv.setTextColor(Color.GRAY);
                    }
                    pmIv.setImageResource(R.drawable.ic_selected);
                    isPmSelected = true;
                }
            }
        }

    }

    /**
     * Clears what the previous day left behind: icons, colours, locked rows and the two flags.
     */
    private void initSettingValue() {
        settingLyt.setVisibility(View.VISIBLE);
        amIv.setImageResource(R.drawable.ic_unselected);
        pmIv.setImageResource(R.drawable.ic_unselected);
        amTv.setTextColor(Color.BLACK);
        pmTv.setTextColor(Color.BLACK);

        amRyt.setClickable(true);
        pmRyt.setClickable(true);

        isAmSelected = false;
        isPmSelected = false;
    }

    /**
     * Linear match on the yyyyMMdd-style date string and "am"/"pm". It is called with appList to
     * learn whether the slot was already tapped locally.
     */
    private boolean checkIsSelected(List<PaibanModel> l, CalendarModel calendarModel, String rangeTime) {
        PaibanModel model;

        String rangeDate = RayUtils.getDateStringFromInt(calendarModel.year, calendarModel.month, calendarModel.day);

        for (int i = 0; i < l.size(); i++) {
            model = l.get(i);
            if (rangeDate.equals(model.getRangeDate()) && rangeTime.equals(model.getRangeTime())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Works on copies, so list and appList are never changed. The result is the symmetric
     * difference on (rangeDate, rangeTime). Example: list = [{d, am}] and appList = [{d, am}, {d,
     * pm}] give [{d, pm}].
     */
    private List<PaibanModel> getShowList() {
        List<PaibanModel> showList1 = new ArrayList<>();
        List<PaibanModel> showList2 = new ArrayList<>();

        showList1.addAll(list);
        showList2.addAll(appList);

        int size1 = showList1.size();
        int size2 = showList2.size();
        PaibanModel model1, model2;

        for (int i = 0; i < size1; i++) {
            model1 = showList1.get(i);
            for (int j = 0; j < size2; j++) {
                model2 = showList2.get(j);

                if (model1.getRangeDate().equals(model2.getRangeDate()) && model1.getRangeTime().equals(model2.getRangeTime())) {
                    // After a removal, i and j are stepped back and the sizes reduced, so the next
                    // pass reads the element that moved into the freed index.
                    showList1.remove(i);
                    i -= 1;
                    size1 -= 1;

                    showList2.remove(j);
                    j -= 1;
                    size2 -= 1;
                }
            }
        }

        // Server slots without a local toggle come first, then local additions without a server
        // match.
        showList1.addAll(showList2);

        return showList1;
    }

    /**
     * Builds the upload list. A server entry matched by a local toggle is sent as a copy with tag 0,
     * and these come after the new entries. Example: list = [{id 5, d, am, tag 1}] and appList =
     * [{d, am}, {d, pm}] gives [{d, pm, tag 1}, {id 5, d, am, tag 0}].
     */
    private List<PaibanModel> getSaveList() {
        List<PaibanModel> showList1 = new ArrayList<>();
        List<PaibanModel> showList2 = new ArrayList<>();
        List<PaibanModel> deleteList = new ArrayList<>();

        showList1.addAll(list);
        showList2.addAll(appList);

        int size1 = showList1.size();
        int size2 = showList2.size();
        PaibanModel model1, model2;

        for (int i = 0; i < size1; i++) {
            model1 = showList1.get(i);
            for (int j = 0; j < size2; j++) {
                model2 = showList2.get(j);

                if (model1.getRangeDate().equals(model2.getRangeDate()) && model1.getRangeTime().equals(model2.getRangeTime())) {
                    showList1.remove(i);
                    i -= 1;
                    size1 -= 1;

                    showList2.remove(j);
                    j -= 1;
                    size2 -= 1;

                    // addAll copied references, so the deletion is a copy (tag 0 by default) and
                    // the entry in list keeps its tag for a later save.
                    PaibanModel deleted = new PaibanModel();
                    deleted.setId(model1.getId());
                    deleted.setRangeDate(model1.getRangeDate());
                    deleted.setRangeTime(model1.getRangeTime());
                    deleteList.add(deleted);
                }
            }
        }

        showList1.addAll(showList2);
        // Deletion copies go last in the upload, after untouched server slots and new additions.
        showList1.addAll(deleteList);

        return showList1;
    }


}
