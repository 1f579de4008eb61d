/*
 * Composes a new networking message, or a reply when a parent id is passed, with text of up to 500
 * characters and optional tags from the local database. A text watcher keeps the character counter
 * and both send buttons in step with the length. sendMessage validates the text and network
 * access, collects the checked tag ids and runs SendMessageTask. On success, a message fetch runs
 * before RESULT_OK is set and the screen closes, which tells NetworkingMessageDetails to refresh
 * its replies.
 */
package com.zalsano.nextel.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.TagsAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.tasks.SendMessageTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.LocalizationUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkingNewMessageActivity extends BaseActivity {
	/**
	 * Absent extra reads as -1, and that value is passed to SendMessageTask as the parent.
	 */
	public final static String ARG_PARENT_MESSAGE_ID = "parentMessageId";

	private EditText etMessageText;
	private List<TagModel> allTags;
	private DrawableAllignedButton btCreateMessage;
	private ListView tagsListView;

	/**
	 * The EditText itself is not limited; the watcher enforces this limit by disabling the create
	 * button and hiding the send button.
	 */
	private final int MAX_CHARS = 500;
	private TextView tvMessageCharCount;
	private ImageButton btSendMessage;
	
	private int mParentMessageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		
		SQLiteDataHelper mOrmLiteHelper = getHelperInternal( this );
	    
		try{
			if(TextUtils.isEmpty(title)){
				title = LFUtils.getTitle(12, mOrmLiteHelper);
			}
			setTitle(title);
			btCreateMessage = (DrawableAllignedButton) findViewById(R.id.createMessageBtn);
			
			btCreateMessage.setTextColor(getResources().getColor(R.color.black));
			// Both this button and the image button below call sendMessage.
			btCreateMessage.setOnClickListener(new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
			    	sendMessage();
			    }
			});

			btSendMessage = (ImageButton) findViewById(R.id.networking_message_send);
			((GradientDrawable) btSendMessage.getBackground()).setColor(LFUtils.getActionBarColor(mOrmLiteHelper));
			btSendMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });
			
			etMessageText = (EditText) findViewById(R.id.messageText);
			tvMessageCharCount = (TextView) findViewById(R.id.messageCharCount);
			
			etMessageText.addTextChangedListener(new TextWatcher() {

			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			        // Over the limit, for example 501 characters, the counter shows "501 / 500" as
			        // real text; otherwise the count shows only as a hint, and the send button
			        // appears once at least one character is typed.
			        int chars = etMessageText.getText().length();
			        String text = String.format("%d / %d", chars, MAX_CHARS);      
			        if (chars > MAX_CHARS) { 
			            btCreateMessage.setEnabled(false);
			            btSendMessage.setVisibility(View.GONE);
			            //set hint to warn user about exceed character limit
			            tvMessageCharCount.setText(text);
			            tvMessageCharCount.setHint("");
			        } else {
			            btCreateMessage.setEnabled(true);
			            btSendMessage.setVisibility(chars > 0 ? View.VISIBLE : View.GONE);
			            //disable hint to clear warn about exceed character limit
			            tvMessageCharCount.setText("");
			            tvMessageCharCount.setHint(text);
			        }
			    }  

			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count,int after) {  
			    } 

			    @Override
			    public void afterTextChanged(Editable s) {  
			    } 
			});
			
			// Setting empty text fires the watcher, so the screen starts with a "0 / 500" hint and
			// the send button hidden.
			etMessageText.setText("");
			mParentMessageId = getIntent().getIntExtra(ARG_PARENT_MESSAGE_ID, -1);
			tagsListView = (ListView) findViewById(R.id.create_message_tags);
			// Tags are filtered, then sorted; the adapter toggles their checked state on click,
			// and with no tags the list's parent view is hidden.
			allTags = mOrmLiteHelper.getTagsDAO().queryForAll();
			LocalizationUtils.filter(allTags);
			Collections.sort(allTags);
			if (!allTags.isEmpty()) {
				final TagsAdapter tagAdapter = new TagsAdapter(this, allTags);
				tagsListView.setAdapter(tagAdapter);
				tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						tagAdapter.clickOnItem(position, view);
					}
				});
			} else {
				((View) tagsListView.getParent()).setVisibility(View.GONE);
			}
			
		}finally{
			if (mOrmLiteHelper != null){
				releaseHelperInternal();
			}
		}
	}

	private void sendMessage() {
		// The text is trimmed, so whitespace-only input gets the empty-body error.
		String text = etMessageText.getText().toString().trim();

		if (text.length() == 0) {
			etMessageText.setError(getResources().getString(R.string.message_body_empty));
			return;
		}

		if (!Network.isNetworkAvailable(NetworkingNewMessageActivity.this)) {
			Toast.makeText(NetworkingNewMessageActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
			return;
		}

		// Only tags marked checked are sent, copied into a primitive int array for
		// SendMessageTask.
		List<Integer> checkedTags = new ArrayList<Integer>();
		for (TagModel t : allTags) {
			if (t.isChecked()) {
				checkedTags.add(t.getId());
			}
		}

		int checkedTagsIds[] = new int[checkedTags.size()];
		for (int i = 0; i < checkedTags.size(); i++) {
			checkedTagsIds[i] = checkedTags.get(i);
		}

		SendMessageTask task = new SendMessageTask(this, text, mParentMessageId, checkedTagsIds) {

			@Override
			protected void onPostExecute(RequestResult result) {
				super.onPostExecute(result);

				if (result.getStatus() == RequestResult.Status.OK) {
					// Messages are re-fetched before RESULT_OK is set, so the details screen sees
					// the new reply in the database.
					new FetchNetworkingMessagesTask(NetworkingNewMessageActivity.this, true) {

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							setResult(RESULT_OK);
							finish();
						}
						
					}.execute();
				} else if (result.getStatus() == RequestResult.Status.NEED_AUTH) {
					// On NEED_AUTH, every user row is deleted and the screen closes without
					// setting a result, so the details screen does not refresh.
					SQLiteDataHelper helper = getHelperInternal( NetworkingNewMessageActivity.this );
		    		try{
		        		helper.getUsersDAO().delete(helper.getUsersDAO().queryForAll());
		    		}finally{
		    			if (helper != null){
		    				releaseHelperInternal();
		    			}
		    		}
					finish();
				} else {
					// Any other status shows the server's "error_string" value and keeps the text
					// for another try.
					Toast.makeText(NetworkingNewMessageActivity.this, result.getValue("error_string") , Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		task.execute();
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}
	
	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.networking_new_message;
	}
}
