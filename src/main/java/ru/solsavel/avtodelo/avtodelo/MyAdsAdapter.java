/*
 * Supplies the rows of a list of the user's ads, showing each ParseObject's auto-mark label,
 * category label, ad text and creation date. Row views are reused through a ViewHolder kept in the
 * view's tag. A tap on a row opens MyAdActivity with that object's id as the OBJECT_ID extra.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyAdsAdapter extends BaseAdapter {

    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * Holds the caller's own list, not a copy; getCount, getItem and getView all read it, so
     * changes the caller makes show once the list is refreshed.
     */
    private List<ParseObject> parseObjectList = null;
    /**
     * A separate copy filled once in the constructor, so later changes to the caller's list do not
     * reach it.
     */
    private ArrayList<ParseObject> arrayList;

    public MyAdsAdapter(Context context, List<ParseObject> objectList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.parseObjectList = objectList;
        arrayList = new ArrayList<ParseObject>();
        arrayList.addAll(objectList);
    }

    /**
     * Caches the four TextViews of one row so that findViewById runs only when a row is first
     * inflated.
     */
    public class ViewHolder {
        TextView autoMarkTextView;
        TextView catTextView;
        TextView orderTextView;
        TextView dateTextView;
    }

    @Override
    public int getCount() {
        return parseObjectList.size();
    }

    @Override
    public Object getItem(int position) {
        return parseObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when items are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            // With a null parent the root layout parameters of item_my_ads are not applied to the
            // row.
            view = inflater.inflate(R.layout.item_my_ads, null);

            holder.autoMarkTextView = (TextView) view.findViewById(R.id.myAdsAutoMarkTextView);

            holder.catTextView = (TextView) view.findViewById(R.id.myAdsCategoryTextView);

            holder.orderTextView = (TextView) view.findViewById(R.id.myAdsAdTextView);

            holder.dateTextView = (TextView) view.findViewById(R.id.myAdsDateView);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String[] autoMarks = {"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        // Uses the same 0-based autoMarkId lookup as MyAdActivity; a value outside 0 to 6 throws.
        holder.autoMarkTextView.setText(autoMarks[parseObjectList.get(position).getInt("autoMarkId")]);

        String[] data = {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть",
                "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based, as in MyAdActivity: 1 gives the first label, and an absent key
        // reads as 0 and throws.
        holder.catTextView.setText(data[parseObjectList.get(position).getInt("categoryId") - 1]);

        holder.orderTextView.setText(parseObjectList.get(position).getString("orderText"));

        holder.dateTextView.setText(DateFormat.getDateTimeInstance().format(parseObjectList.get(position).getCreatedAt()));


        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Open the clicked ad in MyAdActivity
                Intent intent = new Intent(context, MyAdActivity.class);

                intent.putExtra("OBJECT_ID", parseObjectList.get(position).getObjectId());


                context.startActivity(intent);

            }

        });


        return view;
    }

}
