/*
 * Home tab of the doctor app: inflates fragment_home and wires five tiles to their screens. Each
 * tile click first records a TCAgent event labelled with the tile's name and then opens its
 * activity. The schedule tile is the exception: it only shows a toast. The views are looked up
 * once the fragment's view has been created.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.util.RayUtils;
import com.tendcloud.tenddata.TCAgent;

public class HomeFragment extends Fragment implements View.OnClickListener{

    private RelativeLayout myCodeRyt;//我的二维码
    private TextView fansCountTv, orderCountTv;//粉丝数量, 已接单数量
    private RelativeLayout hospitalRoomRyt, serviceRyt, serviceSettingRyt, paibanRyt, recordRyt;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews(){
        // Lookups go through the activity's whole view tree, not just the fragment's view, so
        // these ids must be unique across the activity.
        fansCountTv = (TextView) getActivity().findViewById(R.id.fans_count_tv);
        orderCountTv = (TextView) getActivity().findViewById(R.id.order_count_tv);
        myCodeRyt = (RelativeLayout) getActivity().findViewById(R.id.my_code_ryt);
        hospitalRoomRyt = (RelativeLayout) getActivity().findViewById(R.id.hospital_room_ryt);
        serviceRyt = (RelativeLayout) getActivity().findViewById(R.id.service_ryt);
        serviceSettingRyt = (RelativeLayout) getActivity().findViewById(R.id.service_setting_ryt);
        paibanRyt = (RelativeLayout) getActivity().findViewById(R.id.paiban_ryt);
        recordRyt = (RelativeLayout) getActivity().findViewById(R.id.record_ryt);

        hospitalRoomRyt.setOnClickListener(this);
        serviceRyt.setOnClickListener(this);
        serviceSettingRyt.setOnClickListener(this);
        paibanRyt.setOnClickListener(this);
        recordRyt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The event is logged before navigation, so it is recorded even if the next screen fails
        // to open.
        switch (v.getId()){
            case R.id.hospital_room_ryt:
                TCAgent.onEvent(getActivity(), "进入诊室");
                Intent it = new Intent(getActivity(), HouzhenbingrenActivity.class);
                startActivity(it);
                break;
            case R.id.service_ryt:
                TCAgent.onEvent(getActivity(), "我的服务");
                Intent serviceIntent = new Intent(getActivity(), MyServicesActivity.class);
                startActivity(serviceIntent);
                break;
            case R.id.service_setting_ryt:
                TCAgent.onEvent(getActivity(), "服务设置");
                Intent serviceSettingIntent = new Intent(getActivity(), ServiceSettingActivity.class);
                startActivity(serviceSettingIntent);
                break;
            case R.id.paiban_ryt:
                TCAgent.onEvent(getActivity(), "排班");
                // No screen is opened for this tile; it only logs the event and shows a toast.
                RayUtils.showToastShort(getActivity(), "开发中");
                break;
            case R.id.record_ryt:
                TCAgent.onEvent(getActivity(), "看诊记录");
                Intent recordIntent = new Intent(getActivity(), KanzhenjiluActivity.class);
                startActivity(recordIntent);
                break;
        }
    }
}
