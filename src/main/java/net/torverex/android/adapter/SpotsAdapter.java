/*
 * Binds Spot entries to list rows, using one of two layouts chosen by flag. Each row shows a name,
 * a distance, an address, optional label tags, a price block and a picture. The picture comes from
 * AsyncImageLoader's shared soft-reference cache. If it is not cached and the hosting activity's
 * getStop() is true, an async load starts. Tapping a row opens ZoneInfoActivity with that spot's
 * details. The activity passed in must be a MainActivity, because getView casts it on every bind.
 */
package net.torverex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.MainActivity;
import net.torverex.android.R;
import net.torverex.android.ZoneInfoActivity;
import net.torverex.android.entity.Spot;
import net.torverex.android.util.AsyncImageLoader;

public class SpotsAdapter extends BaseAdapter 
{

	LayoutInflater myInflater;

	/**
	 * Used for colours and strings, for starting ZoneInfoActivity and for building each
	 * AsyncImageLoader.
	 */
	private Context context = null;

	public static final String Address_Key = "address";

	List<Spot> spots = new ArrayList<Spot>();
	
	private Activity activity;
	/**
	 * When true, rows use listview_item_s and the spot's icon URL; when false, they use
	 * listview_item_b and the image URL.
	 */
	private boolean flag = false;

	public SpotsAdapter(Context myContext, List<Spot> spots, Activity activity, boolean flag) 
	{
		myInflater = LayoutInflater.from(myContext);
		context = myContext;
		// Keeps the caller's list reference itself, so later changes to that list appear after
		// notifyDataSetChanged.
		this.spots = spots;
		this.activity = activity;
		this.flag = flag;
	}
	
	public void setFlag(boolean flag, List<Spot> spots)
	{
		// Rows bound in the old mode carry a holder flag that no longer matches, so getView
		// inflates them again instead of reusing them.
		this.flag = flag;
		notifyDataSetChanged();
	}

	public class ViewHolder 
	{
		ImageView image;
		TextView name;
		TextView distance;
		TextView tag;
		TextView address;
		View vContainerPrice;
		TextView tvCurrency;
		TextView tvFavourablePrice;
		TextView tvOriginalPrice;
		View lay_tag;
		/**
		 * Records the layout mode the row was inflated in, so getView can compare it with the
		 * adapter's flag.
		 */
		boolean flag;
	}

	@Override
	public int getCount() 
	{
		return spots.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return spots.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// notice:getView被调用的次数：界面缓存数目加上当前可见界面数目的总和

		final Spot spot = spots.get(position);

		final ViewHolder holder;
		// A row made in the other layout is not reused.
		if (convertView == null || ((ViewHolder) convertView.getTag()).flag != flag) 
		{
			holder = new ViewHolder();
			holder.flag = flag;
			if (flag)
			{
				convertView = myInflater.inflate(R.layout.listview_item_s, null);
			}
			else 
			{
				convertView = myInflater.inflate(R.layout.listview_item_b, null);
			}
			holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.name = (TextView) convertView.findViewById(R.id.TextView_name);
			holder.distance = (TextView) convertView.findViewById(R.id.TextView_distance);
			holder.address = (TextView) convertView.findViewById(R.id.TextView_address);
			holder.tag = (TextView) convertView.findViewById(R.id.TextView_tag);
			holder.lay_tag = convertView.findViewById(R.id.lay_tag);
			holder.vContainerPrice = convertView.findViewById(R.id.container_price);
			holder.tvCurrency = (TextView) convertView.findViewById(R.id.tvCurrency);
			holder.tvFavourablePrice = (TextView) convertView.findViewById(R.id.favourable_price);
			holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// getLabel must not return null. An empty label hides the tag area, and commas become
		// spaces, so "a,b" shows as "a b".
		if (spot.getLabel().equals("")) 
		{
			holder.lay_tag.setVisibility(View.GONE);
		} 
		else 
		{
			holder.lay_tag.setVisibility(View.VISIBLE);
			String label;
			if (spot.getLabel().contains(",")) 
			{
				label = spot.getLabel().replace(",", " ");
			} 
			else 
			{
				label = spot.getLabel();
			}
			holder.tag.setText(label);
		}
		holder.name = (TextView) convertView.findViewById(R.id.TextView_name);
		holder.distance = (TextView) convertView.findViewById(R.id.TextView_distance);
		holder.address = (TextView) convertView.findViewById(R.id.TextView_address);

		convertView.setTag(holder);

		// The display name prefers ab_name when it is non-empty and falls back to the area name
		// otherwise.
		holder.name.setText(!spot.getab_name().equals("") ? spot.getab_name() : spot.getArea_name());

		String distance;
		// The distance is truncated to one decimal, not rounded: 3.47 gives (int)34.7 = 34, then
		// 3.4, shown as "3.4KM". Exactly zero shows "N/A".
		if (spot.getDistance() != 0) 
		{
			distance = (int) (spot.getDistance() * 10) / 10.0 + "KM";
		} 
		else 
		{
			distance = "N/A";
		}
		holder.distance.setText(distance);

		holder.address.setText(spot.getAddress());

		// it represents having discount ticket if favourable price large than 0
		if (spot.getOriginalPrice() > 0 && spot.getFavourablePrice() == -1) 
		{
			holder.vContainerPrice.setBackgroundDrawable(null);
			holder.tvCurrency.setVisibility(View.GONE);
			holder.tvFavourablePrice.setText(R.string.no_favourable_price);
			holder.tvFavourablePrice.setTextColor(context.getResources().getColor(R.color.font_price));
			
			holder.tvOriginalPrice.setVisibility(View.VISIBLE);
			holder.tvOriginalPrice.setText(context.getResources().getString(R.string.original_ticket_price_head)+ spot.getOriginalPrice());
		}
		else if (spot.getOriginalPrice() > 0 && spot.getFavourablePrice() > 0) 
		{
			// Second case: both prices are positive, so the favourable price sits on the price
			// background with a currency sign.
			holder.vContainerPrice.setBackgroundResource(R.drawable.price_icon);
			holder.tvCurrency.setVisibility(View.VISIBLE);
			holder.tvFavourablePrice.setTextColor(context.getResources().getColor(R.color.white));
			holder.tvFavourablePrice.setText(spot.getFavourablePrice() + "");
			
			holder.tvOriginalPrice.setVisibility(View.VISIBLE);
			// setFlags replaces the paint's whole flag set with just strike-through and
			// anti-alias.
			holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			holder.tvOriginalPrice.setText(context.getResources().getString(R.string.original_ticket_price_head)+ spot.getOriginalPrice());
		} 
		else 
		{
			// Any other combination shows the free-ticket text. The original price becomes
			// INVISIBLE in flag mode, keeping its space, and GONE otherwise.
			holder.vContainerPrice.setBackgroundDrawable(null);
			holder.tvCurrency.setVisibility(View.GONE);
			if (flag)
			{
				holder.tvOriginalPrice.setVisibility(View.INVISIBLE);
			}
			else 
			{
				holder.tvOriginalPrice.setVisibility(View.GONE);
			}
			holder.tvFavourablePrice.setText(R.string.ticket_free);
			holder.tvFavourablePrice.setTextColor(context.getResources().getColor(R.color.font_price));
		}

		String url;
		if (flag)
		{
			url= spot.getIconUrl();
		}
		else 
		{
			url= spot.getImageUrl();
		}
		
		Drawable draw = null;
		boolean isDraw = false;
		// isDraw becomes true only when a live drawable is found. A cached reference whose
		// drawable has been cleared is removed from the cache, so later binds skip it.
		if(AsyncImageLoader.imageCache.containsKey(url))
		{
			SoftReference<Drawable> softReference = AsyncImageLoader.imageCache.get(url);
			if(softReference.get()!=null) 
			{
				isDraw=true;
				draw  =softReference.get();
			}
			else 
			{
				AsyncImageLoader.imageCache.remove(url);
			}
		}
		
		// Only when getStop() is true does a missing image start a load, and only then does an
		// empty URL get the ar_photo_bg picture.
		if (((MainActivity)activity).getStop())
		{
			if (url.equals(""))
			{
				holder.image.setImageResource(R.drawable.ar_photo_bg);
			} 
			else 
			{
				if (isDraw) 
				{
					holder.image.setImageDrawable(draw);
				} 
				else 
				{
					holder.image.setImageResource(R.drawable.ar_photo_load_bg);
					// The position is passed as the id string so the callback can parse it back
					// and check it against the visible range.
					new AsyncImageLoader(context).loadDrawable(url, String.valueOf(position), new AsyncImageLoader.ImageCallback() 
					{

						@Override
						public void bmpLoaded(Bitmap bmp) 
						{
						
						}

						@Override
						public void imageLoaded(Drawable imageDrawable,	String imageUrl, String id) 
						{
						
							holder.image.setVisibility(View.VISIBLE);
							int i = ((MainActivity)activity).getView().getFirstVisiblePosition();
							int t = ((MainActivity)activity).getView().getLastVisiblePosition();
							int _id = Integer.parseInt(id);
							// The result is applied when the position lies between the first and
							// last visible rows, or when both bounds are equal. For example, with
							// rows 3 to 8 visible, a result for id 10 is dropped.
							if (i == t || ( _id >= (i) && _id <= t )) 
							{
								if (imageDrawable != null) 
								{
									holder.image.setImageDrawable(imageDrawable);
									holder.image.invalidate();
									// Tags the image view with the position whose picture it now
									// shows.
									holder.image.setTag(Integer.valueOf(_id));
								} 
								else 
								{
									holder.image.setImageResource(R.drawable.ar_photo_bg);
									holder.image.invalidate();
								}
							}
						
						}
					},false);
						}
			}
		}
		else if (!((MainActivity)activity).getStop())
		{
			// Without getStop(), no load starts: the row shows the cached drawable or the loading
			// placeholder.
			if (isDraw) 
			{
				holder.image.setImageDrawable(draw);
			}
			else 
			{
				holder.image.setImageResource(R.drawable.ar_photo_load_bg);
			}	
		}

		// A new listener is set on each bind, capturing the spot for this position, so a reused
		// row opens the spot it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent it = new Intent(context, ZoneInfoActivity.class);
				// The name extra uses the same ab_name fallback as the row's text.
				it.putExtra("name", !spot.getab_name().equals("") ? spot.getab_name() : spot.getArea_name());
				it.putExtra("id", spot.getId());
				it.putExtra("ContentId", spot.getContentId());
				it.putExtra("latitude", spot.getC_latitude());
				it.putExtra("longitude", spot.getC_longitude());
				it.putExtra("address", spot.getAddress());
				context.startActivity(it);
				// The transition override comes after startActivity so that it applies to this
				// launch.
				activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			}
		});

		return convertView;
	}
}
