/*
 * Binds each record of its own list to a reused row view. Callers change the list returned by
 * getList and then call notifyDataSetChanged themselves, since nothing here does.
 */
package com.sellalor.pocketdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.Yueji;

import java.util.ArrayList;
import java.util.List;

/**
 * 月绩明细列表：每行显示病人、日期和费用。调用方通过 getList() 填充数据。
 */
public class YuejiAdapter extends BaseAdapter {

    private Context context;
    private List<Yueji> list = new ArrayList<Yueji>();

    public YuejiAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list, not a copy, so additions show up on the next notifyDataSetChanged.
     */
    public List<Yueji> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when the list view offers no recycled view; a recycled row gets
        // all three fields overwritten, so no stale text remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_yueji, parent, false);
        }
        Yueji yueji = list.get(position);
        ((TextView) convertView.findViewById(R.id.name_tv)).setText(yueji.getPatientName());
        ((TextView) convertView.findViewById(R.id.date_tv)).setText(yueji.getConsultDate());
        ((TextView) convertView.findViewById(R.id.fee_tv)).setText(yueji.getFee());
        return convertView;
    }
}
