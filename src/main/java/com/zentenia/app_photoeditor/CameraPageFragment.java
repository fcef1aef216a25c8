/*
 * Renders one camera page of the pager. The page number from its arguments picks a camera preset,
 * whose image resource name is resolved to a drawable and shown with the click and long-click
 * handlers the activity set. The context and package name are static and must be set before any
 * view is created, since onCreateView reads both of them.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatalia.nightcamera.R;

public class CameraPageFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";
    
    /**
     * Set by the activity right after construction; only handlers that are not null are attached
     * in onCreateView.
     */
    private View.OnClickListener cameraOnClickListener;
    private View.OnLongClickListener cameraOnLongClickListener;
    public static String packageName;
    public static Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.camera_list_item, container, false);
        Bundle args = getArguments();
		// A camera index, already mapped from the pager position by the activity's adapter.
		int page = args.getInt(ARG_PAGE);
    	
        ImageView holder = (ImageView) rootView.findViewById(R.id.camera_img);
        if (cameraOnClickListener != null) {
        	holder.setOnClickListener(cameraOnClickListener);
        }
        if (cameraOnLongClickListener != null) {
        	holder.setOnLongClickListener(cameraOnLongClickListener);
        }
        
        String resName = CameraListActivity.getPresets(context).getCameraPresets()[page].getImageResourceName();
        
        // Looks the drawable up by name in the given package; getIdentifier returns 0 when no
        // drawable has that name.
        int resId = getResources().getIdentifier(resName, "drawable", packageName); 
		
        holder.setImageResource(resId);
		
        return rootView;
    }
    
    public static void setPackagename(String name){
    	packageName = name;
    }
    
    public static void setContext(Context _context){
    	context = _context;
    }
    
    public void setCameraOnClick(View.OnClickListener onClickListener) {
    	this.cameraOnClickListener = onClickListener; 
    }
    
    public void setCameraOnLongClick(View.OnLongClickListener onLongClickListener) {
    	this.cameraOnLongClickListener = onLongClickListener; 
    }
}
