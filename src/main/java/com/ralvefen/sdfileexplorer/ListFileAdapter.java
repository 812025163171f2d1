/*
 * Shows the maps built by ListFile in a ListView, filling each row with an icon, the name and an
 * info line. A thumbnail Bitmap takes the icon's place; otherwise the type picks the folder or
 * file drawable. getItem returns the row's map itself.
 */
package com.ralvefen.sdfileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

public class ListFileAdapter extends BaseAdapter {
	private Context context;
	private LinkedList<HashMap<String, Object>> data;
	private java.text.DateFormat dateFormat;

	public ListFileAdapter(Context context, LinkedList<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
		// The device's short date format is fetched once and reused for every row.
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list is rebuilt or reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its previous contents, so each view below is set again on every
		// call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		}
		HashMap<String, Object> file = data.get(position);
		ImageView imgIcon = convertView.findViewById(R.id.imgIcon);
		if (file.get("bitmap") != null) {
			imgIcon.setImageBitmap((Bitmap) file.get("bitmap"));
		} else {
			imgIcon.setImageResource(file.get("type").equals("directory") ? R.drawable.folder : R.drawable.file);
		}
		((TextView) convertView.findViewById(R.id.txtName)).setText(file.get("name").toString());
		// Files show their size before the date; folders only the date.
		String date = dateFormat.format((Long) file.get("modified"));
		((TextView) convertView.findViewById(R.id.txtInfo)).setText(file.get("type").equals("file") ? ListFile.convertBytes((Long) file.get("size")) + "  " + date : date);
		return convertView;
	}
}
