/*
 * Builds the list from the upload result passed in the intent: each row shows a star's name, its
 * score drawn as digit images, and a head image downloaded and then passed through Util.cutBitmap
 * with the star's face box. onCreate must run initIntentData and initLayout before initListData,
 * because that method reads mUploadData and sets the adapter on mListView. Tapping a row starts
 * ResultDetailActivity for a result with that star and mImagePath. Back, the title arrow, or a
 * child returning RETRY_RESULT_CODE each finish this screen with that code.
 */
package com.baidu.coupleface.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.coupleface.R;
import com.baidu.coupleface.bean.RET;
import com.baidu.coupleface.bean.Similarstars;
import com.baidu.coupleface.bean.UpLoad;
import com.baidu.coupleface.util.Util;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;

/**
 * Shows the stars matched to the uploaded photo, taken from the first RET of the upload data, and
 * opens the detail screen when a row is tapped. RETRY_RESULT_CODE is passed back up so the caller
 * can unwind.
 */
public class ResultListAcitivty extends Activity implements OnClickListener {
	private ImageView mBackImageView;
	private TextView mTitleTextView;

	private ListView mListView;

	/**
	 * Stays null when the "upload_data" extra is absent, which leaves the list empty.
	 */
	private UpLoad mUploadData;
	private String mImagePath;

	private MyAdapter mAdapter;

	private ArrayList<Similarstars> mList;

	private AQuery mAQuery;

	/**
	 * Each head image URL is this base with the star's pid appended.
	 */
	private static String PIC_PATH = "http://images.example/star/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result_list_layout);

		mAQuery = new AQuery(this);

		initIntentData();
		initLayout();
		initListData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDownEnd = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the title back button both report RETRY_RESULT_CODE.
			setResult(SelectPhotoAcitivyt.RETRY_RESULT_CODE);
			finish();
			isKeyDownEnd = true;
		} else {
			isKeyDownEnd = super.onKeyDown(keyCode, event);
		}
		return isKeyDownEnd;
	}

	/**
	 * Copies only the first RET's similarstar entries, in array order. A null upload, an empty ret
	 * array, a null first RET or a null similarstar array each leave mList empty, so the adapter
	 * reports zero rows. Null entries inside the array are still added, and getView skips name,
	 * score and image for them.
	 */
	private void initListData() {
		mList = new ArrayList<Similarstars>();

		if (mUploadData != null && mUploadData.ret != null) {
			if (mUploadData.ret.length > 0) {
				RET ret = mUploadData.ret[0];
				if (ret != null && ret.similarstar != null) {
					int len = ret.similarstar.length;
					for (int i = 0; i < len; i++) {
						mList.add(ret.similarstar[i]);
					}
				}
			}
		}

		// The adapter is given the mList object itself, so both fields refer to the same list.
		mAdapter = new MyAdapter(mList, this);
		mListView.setAdapter(mAdapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A detail screen that finished with RETRY_RESULT_CODE makes this screen finish with it
		// too, so the whole stack closes in one step.
		if (resultCode == SelectPhotoAcitivyt.RETRY_RESULT_CODE) {
			setResult(SelectPhotoAcitivyt.RETRY_RESULT_CODE);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initLayout() {
		mListView = (ListView) findViewById(R.id.listview);
		initTitle();
	}

	private void initTitle() {
		mBackImageView = (ImageView) findViewById(R.id.back);
		mBackImageView.setOnClickListener(this);

		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mTitleTextView.setText(getResources().getString(R.string.result_list));
	}

	/**
	 * Each extra is read only if present, so a missing one leaves its field null.
	 */
	private void initIntentData() {
		// 获取上传图片数据
		if (getIntent().hasExtra("upload_data")) { // 提交的所有数据
			mUploadData = (UpLoad) getIntent().getSerializableExtra("upload_data"); // 上传得到的数据
		}

		// 获取图片路径
		if (getIntent().hasExtra("image_path")) {
			mImagePath = getIntent().getStringExtra("image_path");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackImageView) {
			setResult(SelectPhotoAcitivyt.RETRY_RESULT_CODE);
			finish();
		}
	}

	/**
	 * The empty list from the field initializer is replaced by the constructor argument.
	 */
	class MyAdapter extends BaseAdapter {
		ArrayList<Similarstars> list = new ArrayList<Similarstars>();
		Context context;

		public MyAdapter(ArrayList<Similarstars> list, Context context) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, with no stable id from the data.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Rows are inflated without a parent; the ViewHolder goes in the plain tag, while
				// the star data uses the keyed tag tag_frist, so the two tags do not overwrite
				// each other.
				convertView = LayoutInflater.from(context).inflate(R.layout.result_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.headImage = (ImageView) convertView.findViewById(R.id.head_image); // 明星头像
				viewHolder.name = (TextView) convertView.findViewById(R.id.name); // 明星名字
				viewHolder.score = (TextView) convertView.findViewById(R.id.score); // 配对程度得分
				viewHolder.score1 = (ImageView) convertView.findViewById(R.id.score_image_1); // 十位
				viewHolder.score2 = (ImageView) convertView.findViewById(R.id.score_image_2); // 个位
				viewHolder.score3 = (ImageView) convertView.findViewById(R.id.score_image_3);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (list != null && list.size() > position) {
				if (list.get(position) != null) {
					viewHolder.name.setText(list.get(position).name);
				}
			}

			if (list != null && list.size() > position) {
				if (list.get(position) != null) {
					// Three display cases follow. 100 shows "1","0","0". -1 hides every digit. Any
					// other value is split into tens and units, e.g. 87 gives tens 8 and units 7,
					// so score1 shows num_8, score2 shows num_7 and score3 is hidden. A tens or
					// units value outside 0–9 matches no case and leaves that view's previous
					// image.
					int score = Util.getScoreInt(list.get(position).simi);
					if (100 == score) {
						viewHolder.score1.setVisibility(View.VISIBLE);
						viewHolder.score2.setVisibility(View.VISIBLE);
						viewHolder.score3.setVisibility(View.VISIBLE);

						viewHolder.score1.setImageResource(R.drawable.num_1);
						viewHolder.score2.setImageResource(R.drawable.num_0);
						viewHolder.score3.setImageResource(R.drawable.num_0);
					} else if (-1 == score) {
						// INVISIBLE keeps the digits' layout space, so rows with and without a
						// score line up.
						viewHolder.score1.setVisibility(View.INVISIBLE);
						viewHolder.score2.setVisibility(View.INVISIBLE);
						viewHolder.score3.setVisibility(View.INVISIBLE);
					} else {
						int tens = score / 10; // 十位
						int units = score % 10; // 个位

						viewHolder.score1.setVisibility(View.VISIBLE);
						viewHolder.score2.setVisibility(View.VISIBLE);
						// score3 has to be hidden here because a recycled row may last have shown
						// 100.
						viewHolder.score3.setVisibility(View.INVISIBLE);

						switch (tens) {
						case 0:
							viewHolder.score1.setImageResource(R.drawable.num_0);
							break;
						case 1:
							viewHolder.score1.setImageResource(R.drawable.num_1);
							break;
						case 2:
							viewHolder.score1.setImageResource(R.drawable.num_2);
							break;
						case 3:
							viewHolder.score1.setImageResource(R.drawable.num_3);
							break;
						case 4:
							viewHolder.score1.setImageResource(R.drawable.num_4);
							break;
						case 5:
							viewHolder.score1.setImageResource(R.drawable.num_5);
							break;
						case 6:
							viewHolder.score1.setImageResource(R.drawable.num_6);
							break;
						case 7:
							viewHolder.score1.setImageResource(R.drawable.num_7);
							break;
						case 8:
							viewHolder.score1.setImageResource(R.drawable.num_8);
							break;
						case 9:
							viewHolder.score1.setImageResource(R.drawable.num_9);
							break;
						default:
							break;
						}

						switch (units) {
						case 0:
							viewHolder.score2.setImageResource(R.drawable.num_0);
							break;
						case 1:
							viewHolder.score2.setImageResource(R.drawable.num_1);
							break;
						case 2:
							viewHolder.score2.setImageResource(R.drawable.num_2);
							break;
						case 3:
							viewHolder.score2.setImageResource(R.drawable.num_3);
							break;
						case 4:
							viewHolder.score2.setImageResource(R.drawable.num_4);
							break;
						case 5:
							viewHolder.score2.setImageResource(R.drawable.num_5);
							break;
						case 6:
							viewHolder.score2.setImageResource(R.drawable.num_6);
							break;
						case 7:
							viewHolder.score2.setImageResource(R.drawable.num_7);
							break;
						case 8:
							viewHolder.score2.setImageResource(R.drawable.num_8);
							break;
						case 9:
							viewHolder.score2.setImageResource(R.drawable.num_9);
							break;
						default:
							break;
						}

					}
				}
			}

			if (list != null && list.size() > position) {
				if (list.get(position) != null) {
					// The callback reads this tag when the download finishes, so if the view is
					// rebound meanwhile, it uses the face box of the row that was tagged most
					// recently.
					viewHolder.headImage.setTag(position);
					BitmapAjaxCallback callback = new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							int position = (Integer) iv.getTag();

							// Passes the downloaded bitmap, the row's face_left, face_top,
							// face_width and face_height, and the image width and height to
							// Util.cutBitmap, and shows what it returns.
							iv.setImageBitmap(Util.cutBitmap(bm, list.get(position).face_left,
									list.get(position).face_top, list.get(position).face_width,
									list.get(position).face_height, list.get(position).width, list.get(position).height));
						}
					};
					// Both AQuery cache flags are false here, and a new callback is made on every
					// bind.
					mAQuery.id(viewHolder.headImage).image(PIC_PATH + list.get(position).pid, false, false, 0, 0,
							callback);
				}
			}

			// The click listener reads the star from this keyed tag on the clicked view, not from
			// a captured position, so reused rows open the star they show now.
			convertView.setTag(R.id.tag_frist, list.get(position));
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Similarstars ret = (Similarstars) v.getTag(R.id.tag_frist);

					Intent i = new Intent();
					i.setClass(ResultListAcitivty.this, ResultDetailActivity.class);
					i.putExtra("ret_data", ret);
					i.putExtra("image_path", mImagePath);
					// Request code 0 is not checked later; onActivityResult looks only at the
					// result code.
					startActivityForResult(i, 0);
				}
			});

			return convertView;
		}

	}

	class ViewHolder {
		ImageView headImage;
		TextView name;
		TextView score;
		ImageView score1;
		ImageView score2;
		ImageView score3;
	}

}
