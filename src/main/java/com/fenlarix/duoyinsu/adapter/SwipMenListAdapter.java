package com.fenlarix.duoyinsu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlarix.duoyinsu.R;
import com.fenlarix.duoyinsu.entity.AppInfor;
import com.fenlarix.duoyinsu.utils.UiUtils;

import java.net.URLDecoder;
import java.util.List;

/**
 * Binds each AppInfor in the list to one row of item_code. The row shows the issuer, the account
 * name and the code split into two halves.
 */
public class SwipMenListAdapter extends BaseAdapter{


    private final List<AppInfor> list;


    public SwipMenListAdapter(List<AppInfor> list){
        this.list = list;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // A recycled row keeps its Holder in the tag, so the row is inflated and its views are
        // looked up only once.
        if (view == null)
        {
            view = View.inflate(UiUtils.getContext(), R.layout.item_code, null);
            holder=new Holder();
            holder.app_icon = view.findViewById(R.id.app_icon);
            holder.app_name = view.findViewById(R.id.app_name);
            holder.app_user = view.findViewById(R.id.app_user);
            holder.code1 = view.findViewById(R.id.code1);
            holder.code2 = view.findViewById(R.id.code2);
            view.setTag(holder);
        }
        else
        {
            holder=(Holder)view.getTag();
        }
        // The issuer names the app and name is its user; both are URL-decoded before they are shown.
        holder.app_name.setText(URLDecoder.decode(list.get(i).issuer));
        holder.app_user.setText(URLDecoder.decode(list.get(i).name));
        // The code is split after its third character, so "123456" shows as "123" and "456". The
        // empty code of a secret that is no Base32 shows as two empty halves.
        String code1 = list.get(i).code.substring(0,Math.min(3, list.get(i).code.length()));
        String code2 = list.get(i).code.substring(code1.length());
        holder.code1.setText(code1);
        holder.code2.setText(code2);

        // The icon is always reset to the default so a recycled row never keeps an earlier image.
        holder.app_icon.setImageResource(R.drawable.app_default_icon);
        return view;
    }

    class Holder{
        ImageView app_icon;
        TextView app_name;
        TextView app_user;
        TextView code1;
        TextView code2;

    }
}
