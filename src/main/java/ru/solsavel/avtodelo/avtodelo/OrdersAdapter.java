/*
 * Turns a list of order ParseObjects into order_item rows, showing category, car make, model,
 * year, fault, price and creation time. Row views are reused through a ViewHolder stored in each
 * view's tag. Tapping a row opens OrderActivity with that order's object id. Count, items and rows
 * all read the list passed to the constructor.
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

public class OrdersAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    private List<ParseObject> parseObjectList = null;
    private ArrayList<ParseObject> arrayList;
    /**
     * Category labels indexed by categoryId - 1, so stored ids 1 to 8 map to the eight entries.
     */
    String[] orderCats = {"Автоэлектрика", "Шиномонтаж", "Моторист", "Ходовик", "Рихтовка-покраска", "Медник", "Автомойка", "Прочее"};

    public OrdersAdapter(Context context, List<ParseObject> parseObjectList) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Holds the caller's list itself rather than a copy, and getCount, getItem and getView
        // read from it.
        this.parseObjectList = parseObjectList;
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(parseObjectList);
    }

    /**
     * Caches the row's TextViews so that a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView orderCategoryTextView;
        TextView autoMarkTextView;
        TextView autoModelTextView;
        TextView yearOfIssueTextView;
        TextView faultDescriptionTextView;
        TextView createdDateTextView;
        TextView priceTextView;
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
        // Row ids are plain positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated and its holder built only when the ListView offers no recycled view.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.order_item, null);
            // Locate the TextViews in order_item.xml
            holder.orderCategoryTextView = (TextView) view.findViewById(R.id.ordersActivityOrderCategoryTextView);
            holder.autoMarkTextView = (TextView) view.findViewById(R.id.autoMarkTextView);
            holder.autoModelTextView = (TextView) view.findViewById(R.id.autoModelTextView);
            holder.yearOfIssueTextView = (TextView) view.findViewById(R.id.yearOfIssueTextView);
            holder.faultDescriptionTextView = (TextView) view.findViewById(R.id.faultDescriptionTextView);
            holder.createdDateTextView = (TextView) view.findViewById(R.id.createdDateTextView);
            holder.priceTextView = (TextView) view.findViewById(R.id.priceTextView);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.orderCategoryTextView.setText(orderCats[parseObjectList.get(position).getInt("categoryId") - 1]);
        holder.autoMarkTextView.setText(parseObjectList.get(position).getString("autoMark"));
        holder.autoModelTextView.setText(parseObjectList.get(position).getString("autoModel"));
        holder.yearOfIssueTextView.setText(parseObjectList.get(position).getString("yearOfIssue"));
        holder.faultDescriptionTextView.setText(parseObjectList.get(position).getString("faultDescription"));
        holder.priceTextView.setText(parseObjectList.get(position).getString("price"));
        // Uses the device's default locale date-time style.
        DateFormat df = DateFormat.getDateTimeInstance();
        holder.createdDateTextView.setText(df.format(parseObjectList.get(position).getCreatedAt()));

        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Send single item click data to OrderActivity Class
                Intent intent = new Intent(context, OrderActivity.class);
                // Pass the order's object id
                intent.putExtra("OBJECT_ID", parseObjectList.get(position).getObjectId());
                context.startActivity(intent);
            }
        });

        return view;
    }
}
