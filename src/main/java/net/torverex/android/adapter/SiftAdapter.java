/*
 * Fills a list view with rows that each show the sName of one vsapiColumn, built from the siftitem
 * layout. setSiftData replaces the list's contents under a lock on that list. getCount, getItem
 * and getView take the same lock, so each read sees either the old contents or the new contents in
 * full.
 */
package net.torverex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmeto.jni.vsapiColumn;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.R;

public class SiftAdapter extends BaseAdapter{
	
	LayoutInflater myInflater;
	private List<vsapiColumn> _list=new ArrayList<vsapiColumn>();
	
	
	public SiftAdapter(Context myContext){
		 myInflater = LayoutInflater.from(myContext);   
	}
	
	 class ViewHolder {   
         TextView name;
         
	 }
	 
	 public void setSiftData(List<vsapiColumn> list)
	 {
	 	// _list is final in effect and is never reassigned, so it can serve as the lock object
	 	// shared by every accessor.
	 	synchronized (_list) {
			this._list.clear();
			this._list.addAll(list);
			_list.notifyAll();
		}
	 }
	 
	@Override
	public int getCount() {
		
		synchronized (_list) {
			return this._list.size();
		}
	}
	@Override
	public Object getItem(int position) {
		
		synchronized (_list) {
			return this._list.get(position);
		}
	}
	@Override
	public long getItemId(int position) {
		
		// The row position is the id, so an id points to a different column once setSiftData
		// changes the order.
		return position;
	}
	 
	@Override   
    public View getView(int position, View sconvertView, ViewGroup parent) {   

		vsapiColumn aColumn;
		synchronized (_list) {
			// Only the lookup of the item holds the lock; inflation and binding below run outside
			// it.
			aColumn=this._list.get(position);
		}
		ViewHolder holder;   
		if (sconvertView == null) {  
			holder = new ViewHolder();
			sconvertView = myInflater.inflate(R.layout.siftitem, null);
			holder.name = (TextView) sconvertView.findViewById(R.id.sift_text);                   
			sconvertView.setTag(holder);                   
		}   
		holder = (ViewHolder) sconvertView.getTag();    
		
		// a fresh view is inflated every time, the recycled one only supplies the holder
		sconvertView = myInflater.inflate(R.layout.siftitem, null);
		holder.name = (TextView) sconvertView.findViewById(R.id.sift_text);                 
		
		sconvertView.setTag(holder);    
		
		holder.name.setText(aColumn.sName);
		return sconvertView;   
    }   


}
