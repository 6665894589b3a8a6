/*
 * Binds each Parse "Order" record to an item_ads row, showing its car-make group, part category,
 * text, creation date and a photo marker. Tapping a row opens AdActivity with the record's object
 * id. AdsActivity builds a new adapter for every load, and the list given to the constructor is
 * read directly and never changed here.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class AdsAdapter extends BaseAdapter {

    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference, and count, items and rows all read this list. It must not be null,
     * because the constructor copies its contents.
     */
    private List<ParseObject> parseObjectList = null;
    private ArrayList<ParseObject> arrayList;
    int adsCat;
    int categoryId;

    public AdsAdapter(Context context, int adsCat, int categoryId, List<ParseObject> parseObjectList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.parseObjectList = parseObjectList;
        arrayList = new ArrayList<>();
        arrayList.addAll(parseObjectList);
        this.adsCat = adsCat;
        this.categoryId = categoryId;
    }

    /**
     * Caches the row's child views in the view's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView autoMarkTextView;
        TextView catTextView;
        TextView orderTextView;
        TextView dateTextView;
        ImageView withPhotoIcon;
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
        // The row position doubles as its id, so ids do not follow a record across reloads.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_ads, null);
            holder.autoMarkTextView = (TextView) view.findViewById(R.id.autoMarkTextView);
            holder.catTextView = (TextView) view.findViewById(R.id.categoryTextView);
            holder.orderTextView = (TextView) view.findViewById(R.id.adTextView);
            holder.dateTextView = (TextView) view.findViewById(R.id.dateView);
            holder.withPhotoIcon = (ImageView) view.findViewById(R.id.withPhotoImageView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String[] autoMarks = {"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        // autoMarkId is used directly as an index, so it must lie in 0 to 6.
        holder.autoMarkTextView.setText(autoMarks[parseObjectList.get(position).getInt("autoMarkId")]);
        String[] data = {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть", "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based: 1 shows the first name and 8 the last, so only 1 to 8 map to an
        // entry.
        holder.catTextView.setText(data[parseObjectList.get(position).getInt("categoryId") - 1]);
        holder.orderTextView.setText(parseObjectList.get(position).getString("orderText"));
        holder.dateTextView.setText(DateFormat.getDateTimeInstance().format(parseObjectList.get(position).getCreatedAt()));

        // INVISIBLE rather than GONE keeps the icon's space in the layout. Every bind sets the
        // visibility one way or the other, so a recycled row never keeps the previous record's
        // state.
        if (parseObjectList.get(position).getBoolean("withPhoto") == false){
            holder.withPhotoIcon.setVisibility(View.INVISIBLE);
        } else if (parseObjectList.get(position).getBoolean("withPhoto") == true){
            holder.withPhotoIcon.setVisibility(View.VISIBLE);
        }

        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Open the selected ad by its object id
                Intent intent = new Intent(context, AdActivity.class);
                // The listener is replaced on every bind, so a recycled row opens the record now
                // at its position.
                intent.putExtra("OBJECT_ID",
                        (parseObjectList.get(position).getObjectId()));
                context.startActivity(intent);
            }
        });
        return view;
    }
}
