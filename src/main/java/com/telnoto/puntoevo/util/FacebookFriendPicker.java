/*
 * Fetches the signed-in user's friend list through the asynchronous Facebook runner, shows it as a
 * sorted, tappable list in a dialog, and reports the chosen friend through onListElementClick. The
 * constructor starts the request at once. The reply is passed to the constructor's thread, parsed,
 * and turned into list items, and each item downloads its own profile picture the first time its
 * row is drawn. Picture threads store the bitmap in the item and post doUpdateListGUI, so the
 * adapter redraws and the row finds the cached image. The constructor must run on a thread with a
 * Looper, because its Handler and each item's Handler post back to that thread.
 */
package com.telnoto.puntoevo.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.telnoto.puntoevo.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendPicker
{
	private AsyncFacebookRunner mAsyncRunner;
	private Context mContext;
	
	public FacebookFriendPicker(AsyncFacebookRunner facebook,final Context context)
	{
		mAsyncRunner = facebook;
		mContext = context;	
		
		
		// The reply arrives off the constructor's thread, so the listener posts through this
		// handler to close the progress dialog and build the list where dialogs and adapters may
		// be touched.
		final Handler handler = new Handler();
		final ProgressDialog pDialog = ProgressDialog.show(context, "", "Cargando amigos...", true);
		mAsyncRunner.request("me/friends", new MyRequestListener() {			
			@Override
			public void onComplete(final String response)
			{
				handler.post(new Runnable()
				{
					public void run() {
						pDialog.cancel();
						onListComplete(response);
					}			
				});
			}
		});
		
	}
	
	/**
	 * Parse errors, whether JSON or Facebook, are only logged, and in that case no friend dialog
	 * appears.
	 */
	private void onListComplete(String response) {	    	
		try {	    		
	        Log.d("Facebook-Example", "Response: " + response.toString());	        
	        JSONObject json = Util.parseJson(response);	       	        
	        showDialog(json);
		} catch (JSONException e) {
	        Log.w("Facebook-Example", "JSON Error in response");
	    } catch (FacebookError e) {
	        Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
	    }
	}	
	
	private void showDialog(JSONObject json)
	{
		try{
		// The reply's "data" array holds one object per friend with "name" and "id" fields; a
		// missing field throws JSONException and no dialog is shown.
		JSONArray friends = json.getJSONArray("data");
		int length = friends.length();
		// The adapter is built on m_locals, so add and sort act on that same list, and a clicked
		// position indexes m_locals in display order. Example: "bob" and then "Ana" are added, the
		// case-insensitive sort puts "Ana" at position 0, and tapping the first row reports Ana's
		// id.
		m_locals = new ArrayList<MyListItem>();
		m_adapter = new MyListAdapter(mContext, R.layout.facebookfriends_list_item_row, m_locals);
		for( int i = 0 ; i < length ; i++ )
		{
			JSONObject j = (JSONObject) friends.get(i);
			MyListItem item = new MyListItem();
			item.listItemName = j.getString("name");
			item.listItemUID = j.getString("id");
			m_adapter.add(item);			
		}		
		
		m_adapter.sort(new Comparator<MyListItem>() {
			@Override
			public int compare(MyListItem object1, MyListItem object2) {
				return object1.listItemName.compareToIgnoreCase(object2.listItemName);
			}
		});
		
		ListView lv = new ListView(mContext);
		lv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// A transparent cache hint stops the list from painting a solid colour behind rows while
		// it scrolls over the dialog background.
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setAdapter(m_adapter);
		final AlertDialog alert = new AlertDialog.Builder(mContext)
			.setTitle("Selecciona un amigo")
			.setView(lv)			
			.create();		
		alert.show();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alert.cancel();
				onListElementClick(m_locals.get(position).listItemUID,m_locals.get(position).listItemName);
				
			}
		});
		
		}catch(JSONException e)
		{
			
		}
	}

	/**
	 * Does nothing here; a subclass overrides it to receive the chosen friend's id and name after
	 * the dialog is cancelled.
	 */
	protected void onListElementClick(String uid,String name) {	}

	private ArrayList<MyListItem> m_locals;
	private MyListAdapter m_adapter; 

    private class MyListAdapter extends ArrayAdapter<MyListItem> {

		/**
		 * Changes only the list that getView reads rows from; the row count, add and sort still
		 * use the list given to the constructor.
		 */
		public void setArrayList(ArrayList<MyListItem> items) {
			this.items = items;
		}

	    private ArrayList<MyListItem> items;
	    private LayoutInflater vi;
    
	    public MyListAdapter(Context context, int textViewResourceId, ArrayList<MyListItem> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            
	            // A row is inflated only when there is no recycled view; the holder keeps the name
	            // and image views in the tag so recycled rows skip findViewById.
	            if (convertView == null) {	            	
	                    convertView = vi.inflate(R.layout.facebookfriends_list_item_row, null);	
		                holder = new ViewHolder();
		                holder.name = (TextView) convertView.findViewById(R.id.row_name);
		                holder.img = (ImageView) convertView.findViewById(R.id.row_img);
		                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            
	            
	            // Rows are read from items, the same list the superclass counts, so position stays
	            // within range.
	            MyListItem o = items.get(position);
	            if (o != null) {
		            if (holder.img != null) {		                    
		        		o.setBitmapToImageView(holder.img);
		            }
		            if (holder.name != null) {
		                    holder.name.setText(o.listItemName);
		            }
	            }
	            return convertView;
	    }    
    }
    
    /**
     * Holds one friend's name, id and cached picture, and starts the picture download itself the
     * first time a row asks for it.
     */
    private class MyListItem
    {
    	public int index;
    	public Bitmap listItemImage;
    	public String listItemName = "";
    	public String listItemImageURL = "";
    	public String listItemUID = "";
    	private Handler handler = new Handler();
    	
    	/**
    	 * Set before the download thread starts and never cleared, so each item starts at most one
    	 * download, even when that download fails.
    	 */
    	private boolean isLoading = false;
    	
    	public void setBitmapToImageView(ImageView img)
    	{
    		// The placeholder is set first because a recycled row may still show another friend's
    		// picture; an item with an empty id keeps the placeholder.
    		img.setImageResource(R.drawable.facebook_icon);
    		if( listItemUID!=null && !listItemUID.equals("") )
    		{
    			if( listItemImage!=null )   		
    				img.setImageBitmap(listItemImage);
    			else if(!isLoading){
    				isLoading = true;
    				
    				  Thread thread = new Thread(null, loadBackgroundImg, "loadBgImg");
    				  thread.start();
    			}
    				
    		}
    	}
    	
    	private Runnable loadBackgroundImg = new Runnable()
    	{		
    		public void run() {
    			// Runs on its own thread; the address is the Graph base URL followed by the friend
    			// id and "/picture".
    			String url = Facebook.GRAPH_HTTP_BASE_URL + String.format("%s/picture", listItemUID);
    			
    			try {
    				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    				conn.setRequestProperty( "User-Agent", System.getProperties().getProperty("http.agent") + " FacebookAndroidSDK");
    				
    				// If decoding throws, the runnable requests garbage collection and decodes
    				// once more from the connection's stream; an IOException from that second try
    				// is caught below and only printed.
    				try {
    					listItemImage = BitmapFactory.decodeStream( conn.getInputStream() );
    				} catch (Exception e) {
    					//Lo que habitualmente indica que hay que liberar memoria
    					System.gc();    		    					
    					listItemImage = BitmapFactory.decodeStream( conn.getInputStream() );
    				}
    				
    				// Posting through the item's Handler runs doUpdateListGUI on the main thread,
    				// and the redraw calls getView, which now finds listItemImage set. If decoding
    				// returned null, the row keeps its placeholder because isLoading blocks
    				// another try.
    				handler.post(doUpdateListGUI);
    				//Ya lo tenemos disponible
    				
    				conn.disconnect();    			    
    			} catch (MalformedURLException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    /**
     * Shared by all items; it needs m_adapter, which showDialog assigns before any item can start
     * a download.
     */
    private Runnable doUpdateListGUI = new Runnable()
    {
    	public void run() {
    		m_adapter.notifyDataSetChanged();
    	}	
    };
    
    static class ViewHolder {
        TextView name;
        ImageView img;
    }
    
    /**
     * Base listener whose empty onComplete the constructor's anonymous subclass overrides.
     */
    private class MyRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(String response) {
			
		}
    	
    }
}
