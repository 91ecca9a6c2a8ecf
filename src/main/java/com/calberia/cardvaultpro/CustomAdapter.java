package com.calberia.cardvaultpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for the card list. The three arrays are parallel, indexed by position, and must be at
 * least as long as Title, which sets the count.
 */
public class CustomAdapter extends BaseAdapter {
    // Declare Variables
    private Context mContext;
    private String[] Title;
    private Integer[] imge;
    private String[] Card_ID;

    public CustomAdapter(Context context, String[] title, Integer[] imge, String[] cardid) {
        this.mContext = context;
        this.Title = title;
        this.imge = imge;
        this.Card_ID = cardid;
    }

    @Override
    public int getCount() {
        return Title.length;
    }

    @Override
    public Object getItem(int position) {
        // Always returns null. Callers use getItemName and getCardID instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemName(int position) { return Title[position]; }

    public  String getCardID(int position) { return Card_ID[position]; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Declare Variables
        TextView txtTitle;
        TextView txtCardID;
        ImageView imgIcon;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call. convertView is never reused.
        View itemView = inflater.inflate(R.layout.row, parent, false);

        // Locate the views in the row.xml layout file
        imgIcon = itemView.findViewById(R.id.imgIcon);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtCardID = itemView.findViewById(R.id.txtID);

        // Capture position and set results to the TextViews
        txtTitle.setText(Title[position]);
        // Capture position and set results to the ImageView
        imgIcon.setImageResource(imge[position]);
        // Capture position and set results to the TextViews
        txtCardID.setText(Card_ID[position]);

        // Return the row.xml file with TextViews and ImageView
        return itemView;
    }


}
