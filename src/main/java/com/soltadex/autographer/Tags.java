package com.soltadex.autographer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.autographer.device.AutographerPacket;
import com.soltadex.autographer.device.AutographerService;
import com.soltadex.autographer.device.PacketBodyBuilder;
import com.soltadex.autographer.images.Metadata;
import com.soltadex.autographer.util.ALog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Edits one tag per image for the ids passed in ARG_ID_LIST. Existing tags are loaded one image at
 * a time, then saved with one SetTags per image, and the tagged and untagged ids are returned as
 * the result.
 */
public class Tags  extends AutographerFragmentActivity implements View.OnClickListener{

	/**
	 * The argument the list of string ids of the images we are tagging
	 */
	public static final String ARG_ID_LIST = "idList";

	/**
	 * The key for the list of ids that were tagged, returned with the result.
	 */
	public static final String RET_TAGGED_IDS = "taggedIds";

	/**
	 * The key for the list of ids where the tag was removed, returned with the result.
	 */
	public static final String RET_UNTAGGED_IDS = "untaggedIds";

	public static final String RET_TAG = "tag";	// id for a returned tag from the autographer
	public static boolean active = false;
	public static final int PACKET_ID_OFFSET = 20000;	// keeps this Activity's packet IDs apart from other packets
	public static final int MAX_TAG_LENGTH = 40;

	String TAG = "Tags";
	EditText tagEditText;
	Map<String, String>mTagMap;
	LinearLayout tagLinearLayout;
	View supportEntry;
	ArrayList<TagEntry>mTagEntryList;
	Menu mMenu;
	
	/*
	 * mIdList - the ids that we're going to tag
	 * idListIndex - current index for metadata loading
	 * setTagCount - number of tags that haven't been set yet
	 */
	private ArrayList<String>mIdList;
	private int idListIndex = 0, setTagCount = 0;

	/**
	 * One distinct tag text, the number of images in mIdList that carry it, and whether it is
	 * selected for removal.
	 */
	class TagEntry{
		private String mText;
		private int mCount;
		private boolean mSelected = false;

		TagEntry(String text, int count){
			mText = text;
			mCount = count;
		}
		public String getText(){
			return mText;
		}
		public int getCount(){
			return mCount;
		}
		public void setSelected(boolean b){
			mSelected = b;
		}
		public boolean isSelected(){
			return mSelected;
		}
		public void increaseCount(){
			mCount++;
		}
	}

	@Override
	protected void onCreate(Bundle b) {
		ALog.d(TAG, "onCreate");
		super.onCreate(b);

		Intent intent = getIntent();
		// The extra is required; mIdList is used without a null check throughout.
		mIdList = intent.getStringArrayListExtra(ARG_ID_LIST);
		
		setContentView(R.layout.tags);

		mTagEntryList = new ArrayList<TagEntry>();
		mTagMap = new HashMap<String, String>();

		tagLinearLayout = (LinearLayout)findViewById(R.id.tagLinearLayout);
		tagEditText = (EditText)findViewById(R.id.tagEditText);
		tagEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		tagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE){	// new tag was entered
					// add this tag for all of the current images
					String textToAdd = v.getText().toString();
					// Empty input is ignored. The map holds one tag per image, so a new tag
					// replaces any old one on every image.
					if (!textToAdd.isEmpty()) {
						for (int i = 0; i < mIdList.size(); i++) {
							mTagMap.put(mIdList.get(i), textToAdd);
						}
						update();
						// enableOption needs mMenu, which is only set in onCreateOptionsMenu.
						enableOption(R.id.action_save, true);
						v.setText("");
					}

					handled = true;
				}
				return handled;
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.Autographer_tags);

		showBusy(true);
		bindAutographerService();
	}
	
	@Override
	public void onStart(){
		ALog.d(TAG, "onStart");
		super.onStart();
		active = true;
	}

	@Override
	public void onStop(){
		ALog.d(TAG, "onStop");
		super.onStop();
		active = false;
	}


	private boolean thereAreSelected(){
		boolean b = false;
		for (int i = 0; i < mTagEntryList.size(); i++){
			TagEntry te = mTagEntryList.get(i);
			if (te.isSelected())
				b = true;
		}
		return b;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tag_menu, menu);
		// Save stays disabled until a tag is added or removed.
		enableOption(R.id.action_save, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			ALog.d(TAG, "save");
			// set the tag for these images
			setTagForImages();
			break;
		case R.id.action_remove:
			removeSelectedTags();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}

	@Override
	public void finish(){
		ALog.d(TAG, "finish");
		super.finish();
		setOutTransition();
	}

	private void setOutTransition(){
		overridePendingTransition(R.anim.still, R.anim.bottom_out);
	}


	/**
	 * Removed tags become an empty string in the map. On save that empty tag is sent and the image
	 * is reported as untagged.
	 */
	private void removeSelectedTags(){
		// remove the tags from the image map
		ArrayList<String>removedTags = new ArrayList<String>();
		Iterator<TagEntry> iter = mTagEntryList.iterator();
		while (iter.hasNext()) {
			TagEntry t = iter.next();
			if (t.isSelected()){
				removedTags.add(t.getText());
				iter.remove();
			}
		}
		// go through the image map and reset any removed tags to blank
		for (int i =0; i < mIdList.size(); i++){
			String currentId = mIdList.get(i);
			if (removedTags.contains(mTagMap.get(currentId))){
				mTagMap.put(currentId, "");
			}
		}

		enableOption(R.id.action_save, true);
		update();

	}

	/**
	 * The entry list must be rebuilt before the view is redrawn from it.
	 */
	private void update(){
		updateTagEntryList();
		updateTagsView();
	}

	private void updateTagsView(){
		// redraw the tags view with the current tag entry list
		tagLinearLayout.removeAllViews();
		for (int i = 0; i < mTagEntryList.size(); i++){
			final TagEntry currentTag = mTagEntryList.get(i);

			TextView tv = (TextView)getLayoutInflater().inflate(R.layout.tag_text_view, null);
			tv.setText(currentTag.getText() + " (" + currentTag.getCount()+")");
			tagLinearLayout.addView(tv, tagLinearLayout.getChildCount());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			lp.setMargins(5, 5, 5, 5);
			tv.setLayoutParams(lp);
			if (currentTag.isSelected())
				tv.setBackgroundColor(0xff222222);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentTag.setSelected(!currentTag.isSelected());
					updateTagsView();
				}
			});
		}
		if (thereAreSelected()){
			ALog.d(TAG, "there are selected");
			// This can run before the menu exists, hence the null check.
			if (mMenu != null){
				MenuItem delItem = mMenu.findItem(R.id.action_remove);
				delItem.setEnabled(true);
			}
		}
		else{
			ALog.d(TAG, "none selected");
			if (mMenu != null){
				MenuItem delItem = mMenu.findItem(R.id.action_remove);
				delItem.setEnabled(false);
			}
		}
	}

	
	/**
	 * Counts images per distinct tag. For example, tags "a", "a" and "" give one entry shown as "a
	 * (2)". Every id in mIdList needs a map entry first, otherwise get returns null and isEmpty
	 * throws.
	 */
	private void updateTagEntryList(){
		// update the tag entry list
		mTagEntryList.clear();
		for (int i = 0; i < mIdList.size(); i++){
			String currentTag = mTagMap.get(mIdList.get(i));
			boolean tagAdded = false;
			if (!currentTag.isEmpty()){
				for (int j = 0; j < mTagEntryList.size(); j++){
					if (currentTag.equals(mTagEntryList.get(j).getText())){
						mTagEntryList.get(j).increaseCount();
						tagAdded = true;
					}
				}
				if (!tagAdded){
					mTagEntryList.add(new TagEntry(currentTag, 1));
				}
			}
		}
		// The input is enabled only when no image has a tag, so existing tags must be removed
		// before a new one can be typed.
		if (mTagEntryList.size() == 0){
			tagEditText.setEnabled(true);
			showKeyboard(true);
		}
		else{
			showKeyboard(false);
			tagEditText.setEnabled(false);
		}
	}

	
	@Override
	public void onClick(View v) {
	}

	private void showBusy(boolean yes){
		View busyView = findViewById(R.id.busyLayout);
		if (yes)
			busyView.setVisibility(View.VISIBLE);
		else
			busyView.setVisibility(View.GONE);
	}

	/**
	 * Requests metadata for one image at a time. The RetImageMetadata handler advances idListIndex
	 * and calls this again; once all are loaded, the view is built and the overlay hidden.
	 */
	private void loadRemainingTags(){
		ALog.d(TAG, "idList " + mIdList.toString());
		if (idListIndex < mIdList.size()){
			PacketBodyBuilder pbb = new PacketBodyBuilder();
				pbb.addString(mIdList.get(idListIndex));
				pbb.addInt(1);
				AutographerPacket packet = new AutographerPacket("GetImageMetadata", pbb.getByteArray());
				packet.setId(PACKET_ID_OFFSET);
				sendPacket(packet);
		}
		else{
			update();
			showBusy(false);
		}
	}

	
	private void showKeyboard(boolean yes){
		if (yes){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(tagEditText, InputMethodManager.SHOW_IMPLICIT);
			tagEditText.requestFocus();
		}
		else{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
		}
	}

	
	@Override
	protected synchronized void onPacketReceived(AutographerPacket packet) {
		// make sure that this is a packet we want
		if (packet.getId() >= PACKET_ID_OFFSET){
			if (packet.getName().equals("RetImageMetadata")){
				String metadataString = null;
				try {
					metadataString = new String(packet.getBody(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ALog.d(TAG, "metatada string " + metadataString);
				JSONArray json = null;
				// convert from string into JSON
				try {
					json = new JSONArray(metadataString);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// parse the data from the JSON into a Metadata object		
				Metadata newMetadata = new Metadata(json.optJSONObject(0));
				if (newMetadata.hasTags()){
					String decodedTag;
					try {
						// Tags are stored URL-encoded. A malformed escape makes URLDecoder throw
						// IllegalArgumentException, and the raw text is kept instead.
						decodedTag = URLDecoder.decode(newMetadata.getTags().get(0), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						decodedTag = newMetadata.getTags().get(0);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						decodedTag = newMetadata.getTags().get(0);
					}
					// The reply is assigned to the id at idListIndex, which is only correct
					// because a single request is outstanding at a time.
					mTagMap.put(mIdList.get(idListIndex), decodedTag);

				}
				else{
					mTagMap.put(mIdList.get(idListIndex), "");
				}
				idListIndex++;
				loadRemainingTags();
			}
			if (packet.getName().equals("RetSetTags")){
				// setTagCount counts SetTags replies still due; the result is built only when the
				// last one arrives.
				setTagCount--;
				if (setTagCount == 0){
					// when we get here, it means all of the images have had their tags set
					// this function checks for which images have tags now and which ones don't
					ArrayList<String>taggedIds = new ArrayList<String>();
					ArrayList<String>untaggedIds = new ArrayList<String>();
					for (int i = 0; i < mIdList.size(); i++){
						String currentId = mIdList.get(i);
						// An empty tag means the image ends up untagged.
						if (mTagMap.get(currentId).isEmpty()){
							untaggedIds.add(currentId);
						}
						else{
							taggedIds.add(currentId);
						}
					}
					
					// send back information about tagged files and untagged files
					Intent resultIntent = new Intent();
					resultIntent.putStringArrayListExtra(RET_TAGGED_IDS, taggedIds);
					resultIntent.putStringArrayListExtra(RET_UNTAGGED_IDS, untaggedIds);
					setResult(RESULT_OK, resultIntent);
					showBusy(false);
					finish();
				}
			}
		}
	}

	/**
	 * Sets the tag for all of the currently selected images
	 */
	private void setTagForImages(){
		showBusy(true);
		setTagCount = mIdList.size();
		for (int i = 0; i < mIdList.size(); i++){
			String currentId = mIdList.get(i);
			
			String tagToAdd = mTagMap.get(currentId);
			// An id with no map entry is sent an empty tag.
			if (tagToAdd == null)
				tagToAdd = "";
			String encodedTagToAdd;
			try {
				// URLEncoder turns spaces into '+'. Replacing them with %20 keeps a literal plus,
				// which encodes as %2B, distinct. For example, "my tag+1" becomes "my%20tag%2B1".
				encodedTagToAdd = URLEncoder.encode(tagToAdd, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				encodedTagToAdd = tagToAdd;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				encodedTagToAdd = tagToAdd;
				e.printStackTrace();
			}
			// replace the '+' used for encoded spaces with %20
			encodedTagToAdd = encodedTagToAdd.replace("+", "%20");

			// trim tags to the max allowed length, cutting before a whole character: outside an
			// escape (%XX) and not before an escape that continues a UTF-8 character (%80 to %BF)
			if (encodedTagToAdd.length() >= MAX_TAG_LENGTH){
				int end = MAX_TAG_LENGTH;
				while (end > 0 && (encodedTagToAdd.lastIndexOf('%', end - 1) > end - 3
						|| (encodedTagToAdd.startsWith("%", end) && "89AB".indexOf(encodedTagToAdd.charAt(end + 1)) >= 0)))
					end--;
				encodedTagToAdd = encodedTagToAdd.substring(0, end);
			}

			PacketBodyBuilder pbb = new PacketBodyBuilder();
			pbb.addString(currentId);
			pbb.addString(encodedTagToAdd);
			AutographerPacket packet = new AutographerPacket("SetTags", pbb.getByteArray());
			packet.setId(PACKET_ID_OFFSET);
			sendPacket(packet);
		}
	}

	

	/**
	 * Throws if called before onCreateOptionsMenu has set mMenu.
	 */
	public void enableOption(int id, boolean yes){
		MenuItem mi = mMenu.findItem(id);
		mi.setEnabled(yes);
	}



	@Override
	protected void onAutographerStateChanged(int newState, int oldState) {
		if (newState == AutographerService.STATE_DISCONNECTED){
			finish();
		}
	}

	@Override
	protected void onAutographerServiceBound() {
		ALog.d(TAG, "onAutographerBound");
		// Tag loading starts only once the service is bound.
		loadRemainingTags();
	}

	@Override
	protected void onAutographerServiceUnbound() {
	}

	@Override
	public void onDestroy(){
		ALog.d(TAG, "onDestroy");
		unbindAutographerService();
		super.onDestroy();
	}


	@Override
	public void sendPacket(AutographerPacket packet) {
		// Stamps every outgoing packet with PACKET_ID_OFFSET, whatever id it was given before.
		packet.setId(PACKET_ID_OFFSET);
		super.sendPacket(packet);
	}

}
