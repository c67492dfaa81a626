/*
 * Binds a list of chat records to list rows, picking a sent or received layout for each record. It
 * renders each record by the prefix or suffix of its content: a remote image, a local image
 * thumbnail, a voice bubble, a robot reply with tappable questions, or text with emoticons and
 * links. getView reads the previous record to decide whether to show a timestamp. It also wires
 * click and long-press handlers that call back into KFChatActivity, so the context must be that
 * activity. All rows share one MediaPlayer and one ChangeImage animation; releaseMediaPlayer frees
 * the player, and playMusic builds a new one when needed.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.image.KFImageLoader;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFProfileActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFLongPressMsgDialog;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息记录Adapter
 */
public class KFChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener
{
	private Context m_context;
	/**
	 * The adapter keeps the caller's list rather than a copy, so changes the caller makes to that
	 * list show up here.
	 */
	private List<KFChatEntity> m_messageRecords;

	private LayoutInflater m_inflater; // 子View填充器
	private MediaPlayer m_mediaPlayer;
	private KFSettingsManager m_settingsManager;
	
	/**
	 * Each URL is used only when it is non-null and not blank. A null agent URL makes getView use
	 * the per-agent avatar or the default drawable instead.
	 */
	private String m_kefuAvatarURL;
	private String m_userAvatarURL;
	
	/**
	 * Workgroup passed to the robot and human-service requests made from robot question links.
	 */
	private String m_workgroupName;

	/**
	 * The voice-bubble animation that is running now, or null when nothing is playing. It is
	 * shared by all rows, so only one bubble animates at a time.
	 */
	private ChangeImage m_changeVoiceImage;

	/**
	 * Creates the shared MediaPlayer at once, with this adapter as its error listener.
	 */
	public KFChatAdapter(Context context, String workgroupname, ArrayList<KFChatEntity> messages, String kefuAvatarURL, String userAvatarURL)
	{
		this.m_context = context;
		this.m_workgroupName = workgroupname;
		this.m_messageRecords = messages;
		
		this.m_kefuAvatarURL = kefuAvatarURL;		
		this.m_userAvatarURL = userAvatarURL;
		
		m_inflater = LayoutInflater.from(context);

		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnErrorListener(this);
		
		m_settingsManager = KFSettingsManager.getSettingsManager(context);

	}

	public int getCount()
	{
		return m_messageRecords.size();
	}

	public Object getItem(int location)
	{
		return m_messageRecords.get(location);
	}

	/**
	 * Ids are positions, so they change when records are inserted or removed.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Values returned by getItemViewType; they must stay between 0 and getViewTypeCount() - 1.
	 */
	public interface MsgItemType
	{
		public static final int IS_FROM_MESSAGE = 0;
		public static final int IS_TO_MESSAGE = 1;
	}

	/**
	 * A record whose getIssend() is 1 is a sent message; any other value counts as received.
	 */
	@Override
	public int getItemViewType(int position)
	{
		KFChatEntity entity = m_messageRecords.get(position);
		boolean isSend = entity.getIssend() == 1;
		return isSend ? MsgItemType.IS_TO_MESSAGE : MsgItemType.IS_FROM_MESSAGE;
	}

	/**
	 * With two types, ListView never gives a sent row to a received record or the reverse. So a
	 * recycled holder's send-only or receive-only views are present for the record being bound.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Inflates and caches views on first use. On every call it then clears recycled state before
	 * showing this record, because a reused row still holds the previous record's text, images,
	 * visibility and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder viewHolder;

		final KFChatEntity entity = m_messageRecords.get(position);
		// Only the previous record is read, and only to decide whether a timestamp divider is
		// needed.
		KFChatEntity beforeEntity = null;
		if (position > 0)
		{ // 获取前一条消息记录
			beforeEntity = m_messageRecords.get(position - 1);
		}

		final boolean isSend = entity.getIssend() == 1;

		if (convertView == null)
		{

			if (isSend)
			{
				convertView = m_inflater.inflate(KFResUtil.getResofR(m_context).getLayout("zaltetro_message_toitem"), null);
			}
			else
			{
				convertView = m_inflater.inflate(KFResUtil.getResofR(m_context).getLayout("zaltetro_message_fromitem"), null);
			}

			// Each view is looked up once and stored in the tag, so later binds skip findViewById.
			viewHolder = new ViewHolder();

			viewHolder.avatarImageView = (ImageView) convertView.findViewById(KFResUtil.getResofR(m_context)
					.getId("zaltetro_message_item_header"));
			viewHolder.timestampTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
					"zaltetro_message_item_timestamp_textview"));
			viewHolder.contentTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
					"zaltetro_message_item_content"));
			// Caps text bubbles at the screen width from KFUtils.getScreenWidth minus 150; a width
			// of 1080 gives a cap of 930.
			viewHolder.contentTextView.setMaxWidth((KFUtils.getScreenWidth(m_context) - 150));
			viewHolder.contentImageView = (ImageView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
					"zaltetro_message_item_content_image"));
			viewHolder.contentVoiceTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
					"zaltetro_message_item_content_voice"));
			viewHolder.voiceLengthTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
					"zaltetro_message_item_voice_length"));
			viewHolder.isSend = isSend;

			// Only the sent layout has progress and error views, and only the received layout has
			// the nickname view, so each holder fills one of these groups.
			if (isSend)
			{
				viewHolder.contentTextSendProgressBar = (ProgressBar) convertView.findViewById(KFResUtil.getResofR(m_context)
						.getId("zaltetro_message_item_send_progress"));
				viewHolder.contentTextSendErrorImageView = (ImageView) convertView.findViewById(KFResUtil.getResofR(m_context)
						.getId("zaltetro_message_item_send_error"));
			}
			else
			{
				viewHolder.agentnicknameTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId(
						"zaltetro_message_item_agentnickname"));
			}
			convertView.setTag(viewHolder);

		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();

		}

		// The first row always shows its time. Later rows show it only when KFUtils.showTime
		// returns true for this record's timestamp and the previous one.
		if (beforeEntity != null)
		{
			if (KFUtils.showTime(entity.getTimestamp(), beforeEntity.getTimestamp()))
			{
				viewHolder.timestampTextView.setVisibility(View.VISIBLE);
				viewHolder.timestampTextView.setText(KFUtils.friendlyTime(entity.getTimestamp(), m_context));
			}
			else
			{
				viewHolder.timestampTextView.setVisibility(View.GONE);
			}
		}
		else
		{
			viewHolder.timestampTextView.setVisibility(View.VISIBLE);
			viewHolder.timestampTextView.setText(KFUtils.friendlyTime(entity.getTimestamp(), m_context));
		}

		// Tapping a text bubble whose content ends in an image extension opens that local file
		// full size, if it exists. Every tap also hides the soft keyboard and the activity's
		// emotion and plus panels.
		viewHolder.contentTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(entity.getContent().endsWith(".jpg") 
						|| entity.getContent().endsWith(".jpeg")
						|| entity.getContent().endsWith(".png")
						|| entity.getContent().endsWith(".bmp")
						|| entity.getContent().endsWith(".gif"))
				{
					File file = new File(entity.getContent());
					if(file.exists())
					{
						KFFileUtils.viewLargeImage(file, m_context);
					}
					
				}
				
				// 隐藏输入法
				KFUtils.showSysSoftKeybord(m_context, false);
				
				// 隐藏表情，和其它view
				((KFChatActivity) m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity) m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}
		});
		
		// Content starting with <img is resolved to the image loader's cached file for its URL;
		// any other content is treated as a local path. If the file is missing, only a debug log
		// is written.
		viewHolder.contentImageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 点击查看大图
				File imageFile = new File(entity.getContent());
				if (entity.getContent().startsWith("<img"))
				{
					// Drops the first ten and last two characters, then trims. For a 40-character
					// content this keeps indices 10 through 37 as the URL.
					String urlString = entity.getContent().substring(10, entity.getContent().length() - 2).trim();
					// 获取缓存文件
					imageFile = KFImageLoader.getInstance(m_context).getImageFile(urlString);
				}

				if (imageFile.exists())
				{
					KFFileUtils.viewLargeImage(imageFile, m_context);
				}
				else
				{
					KFLog.d("imageFile not exist");
				}
				
				// 隐藏输入法
				KFUtils.showSysSoftKeybord(m_context, false);
				
				// 隐藏表情，和其它view
				((KFChatActivity) m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity) m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}
		});

		// Only .amr or .wav content plays. The first frame change comes 500 ms after the tap.
		viewHolder.contentVoiceTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ((entity.getContent().endsWith(".amr"))
						|| (entity.getContent().endsWith(".wav")))
				{
					if (m_changeVoiceImage == null)
					{
						m_changeVoiceImage = new ChangeImage((TextView) v, isSend, 1);
						v.postDelayed(m_changeVoiceImage, 500);
					}
					else
					{
						// The same view means this bubble is already playing, so the tap stops it.
						// The early return skips playMusic and also skips the keyboard and panel
						// hiding below.
						if (m_changeVoiceImage.getView().equals(v))
						{
							// 再次点击正在播放的语音则停止播放
							m_changeVoiceImage.stop();
							m_mediaPlayer.stop();
							m_changeVoiceImage = null;
							return;
						}
						else
						{
							// Stopping the old animation restores its idle icon before this bubble
							// takes over; playMusic resets the player itself.
							m_changeVoiceImage.stop();
							m_changeVoiceImage = new ChangeImage((TextView) v, isSend, 1);
							v.postDelayed(m_changeVoiceImage, 500);
						}
					}

					playMusic(entity.getContent());
				}
				
				// 隐藏输入法
				KFUtils.showSysSoftKeybord(m_context, false);
				
				// 隐藏表情，和其它view
				((KFChatActivity) m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity) m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}
		});

		viewHolder.contentTextView.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// The flag tells the dialog whether the content is an image path. (?s) lets . span
				// line breaks, and matches() needs the whole content to end in one of the
				// extensions.
				new KFLongPressMsgDialog(m_context, position, entity.getContent().matches("(?s).*\\.(jpg|jpeg|png|bmp|gif)")).show();
				return true;
			}

		});

		viewHolder.contentVoiceTextView.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// Voice bubbles always pass true for the dialog's flag.
				new KFLongPressMsgDialog(m_context, position, true).show();
				return true;
			}
		});		

		viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// Only received messages open a profile, looked up by the record's agent name.
				if (!isSend)
				{// 查看客服资料
					m_context.startActivity(new Intent(m_context, KFProfileActivity.class).putExtra("agentname", entity.getAgentname()));
				}
			}
		});

		// A non-blank avatar URL wins for its side. When the agent URL is null, the next block
		// handles received rows: non-robot agents get their stored avatar and the robot gets the
		// default drawable.
		if (!isSend && (m_kefuAvatarURL != null) && (m_kefuAvatarURL.trim().length() > 0))
		{// 显示客服头像图片
			KFImageLoader.getInstance(m_context).DisplayImage(m_kefuAvatarURL, viewHolder.avatarImageView, false);
		}
		else if (isSend && (m_userAvatarURL != null) && (m_userAvatarURL.trim().length() > 0))
		{// 显示访客头像图片
			KFImageLoader.getInstance(m_context).DisplayImage(m_userAvatarURL, viewHolder.avatarImageView, false);
		}
		
		// For received records getAgentname() must be non-null, because equals is called on it.
		if (!isSend && !entity.getAgentname().equals(KFConstants.ZALTETRO_ROBOT_NAME) && (m_kefuAvatarURL == null))
		{
			KFImageLoader.getInstance(m_context).DisplayImage(
					m_settingsManager.getAgentavatar(entity.getAgentname()), viewHolder.avatarImageView,
					false);
		}
		else if (!isSend && (m_kefuAvatarURL == null))
		{
			viewHolder.avatarImageView.setImageResource(KFResUtil.getResofR(m_context).getDrawable(
					"zaltetro_ic_sex_female"));
		}

		// Clears what a recycled row displayed: text, compound drawables, the image placeholder
		// and the voice length. The robot branch below relies on the empty text because it builds
		// its content with append.
		viewHolder.contentTextView.setText("");
		viewHolder.contentTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		viewHolder.contentImageView.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_favoritespic_pic"));
		viewHolder.voiceLengthTextView.setText("");
		if (!isSend)
		{
			viewHolder.agentnicknameTextView.setText("");
			
			viewHolder.agentnicknameTextView.setText(
					m_settingsManager.getAgentnickname(entity.getAgentname()));
		}

		viewHolder.contentTextView.setVisibility(View.VISIBLE);
		if (isSend)
		{
			// 每次绑定时设置，重发的是本行的消息
			viewHolder.contentTextSendErrorImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Asks the user to confirm, then has the activity send this record's content
					// again with its original message id, session id and type.
					new AlertDialog.Builder(m_context).setMessage(KFResUtil.getResofR(m_context).getString("zaltetro_robot_route_human_service"))
							.setPositiveButton(KFResUtil.getResofR(m_context).getString("zaltetro_ok"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// 重新发送消息
									((KFChatActivity)m_context).sendMessage(entity.getContent(), entity.getMsgid(), entity.getSessionid(), entity.getType());
								}
							}).setNegativeButton(KFResUtil.getResofR(m_context).getString("zaltetro_cancel"), null).create().show();
				}
			});
		}

		// For sent rows, status 1 shows the spinner, 2 hides both indicators and 3 shows the error
		// icon whose tap offers a resend.
		if (isSend && (entity.getSendstatus() == 1))
		{
			viewHolder.contentTextSendProgressBar.setVisibility(View.VISIBLE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.GONE);
		}
		else if (isSend && (entity.getSendstatus() == 2))
		{
			viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.GONE);
		}
		else if (isSend && (entity.getSendstatus() == 3))
		{
			viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.VISIBLE);
		}
		
		// Image and voice views start hidden and the text view visible; each content branch below
		// shows only what it needs.
		viewHolder.contentImageView.setVisibility(View.GONE);
		viewHolder.contentVoiceTextView.setVisibility(View.GONE);
		viewHolder.voiceLengthTextView.setVisibility(View.GONE);
		
		/**
		 * 以下部分设置聊天记录中不同类型消息
		 */
		if (entity.getContent().startsWith("<img"))
		{
			// 网络图片消息
			viewHolder.contentTextView.setVisibility(View.GONE);
			viewHolder.contentImageView.setVisibility(View.VISIBLE);

			// Same slicing as in the image click handler, so the loader and the viewer use the
			// same URL.
			String urlString = entity.getContent().substring(10, entity.getContent().length() - 2).trim();
			KFImageLoader.getInstance(m_context).DisplayImage(urlString, viewHolder.contentImageView, false);

		}
		else if (entity.getContent().endsWith(".jpg")
				|| entity.getContent().endsWith(".jpeg")
				|| entity.getContent().endsWith(".png")
				|| entity.getContent().endsWith(".bmp")
				|| entity.getContent().endsWith(".gif"))
		{// 图片类型的消息
			// A local image is shown as a thumbnail inside the text view, as an ImageSpan over the
			// single space character (range 0 to 1).
			Bitmap thumBitmap = KFImageUtils.loadImgThumbnail(entity.getContent(), m_context);

			ImageSpan imageSpan = new ImageSpan(m_context, thumBitmap);
			SpannableString spannableString = new SpannableString(" ");
			spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			viewHolder.contentTextView.setText(spannableString);
			viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		}
		else if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav"))
		{ // 语音消息
			
			// Voice rows hide the text bubble. Sent voice rows also hide the spinner, whatever the
			// send status set above.
			viewHolder.contentTextView.setVisibility(View.GONE);

			if (isSend)
			{// 自己
				viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
			}

			viewHolder.contentVoiceTextView.setVisibility(View.VISIBLE);
			viewHolder.voiceLengthTextView.setVisibility(View.VISIBLE);
			
			
			
			if (!isSend)
			{// 消息来源方			
				viewHolder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(
						KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
				// Bubble width is 40 per unit of voice length, capped at 300: a length of 5 gives
				// 200, and 9 gives 360, which is capped to 300. The length must parse as a decimal
				// integer.
				if (entity.getVoicelength() != null)
				{
					int width = Integer.parseInt(entity.getVoicelength()) * 40 > 300 ? 300 : Integer.parseInt(entity
							.getVoicelength()) * 40;
					viewHolder.contentVoiceTextView.setWidth(width);
					viewHolder.voiceLengthTextView.setText(entity.getVoicelength() + "\"");
				}
			}	
			else
			{		
				// 消息投递方
				viewHolder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing"),
						0);
				// Same width rule as for received voice messages, but the icon sits on the right.
				if (entity.getVoicelength() != null)
				{
					int width = Integer.parseInt(entity.getVoicelength()) * 40 > 300 ? 300 : Integer.parseInt(entity
							.getVoicelength()) * 40;
					viewHolder.contentVoiceTextView.setWidth(width);
					viewHolder.voiceLengthTextView.setText(entity.getVoicelength() + "\"");
				}
			}
		}
		else if(entity.getContent().startsWith("robot_message:"))
		{// 机器人回复消息格式			
			// 取出robot标记			
			String robotMessageString = entity.getContent().substring(14);	
			
			// substring(14) removes the 14-character robot_message: prefix. startIndex marks where
			// the plain text after the previous match begins.
			int startIndex = 0;
			Boolean matchFlagBoolean = false;
			// 匹配 "编号:问题" 格式的可点击问题
			Pattern robotPattern = Pattern.compile("[0-9]+:[0-9A-Za-z:/[-]_#[?][(),\"\"][“”（），、。？][ ][=][.][&][\\u4e00-\\u9fa5]]*");
			Matcher robotMatcher = robotPattern.matcher(robotMessageString);        
            // Each match is digits and a colon followed by allowed characters. Text before a match
            // is appended plain, and the question becomes a clickable span. For "Choose 1:Help",
            // "Choose " is plain, the id is "1" and the link text is "Help".
            while(robotMatcher.find()){
            	matchFlagBoolean = true;
            	
            	
                viewHolder.contentTextView.append(robotMessageString.substring(startIndex, robotMatcher.start()));
                
                String matchString = robotMessageString.substring(robotMatcher.start(), robotMatcher.end());
                // The digits before the first colon form the id; the question is everything after
                // that colon, so any later colons stay in it.
                String pidString = matchString.split(":")[0];
                String questionString = matchString.substring(pidString.length() + 1);
                
                ClickableSpan robotSpan = new CustomizedClickableSpan(pidString, questionString);				

	            SpannableString spannableMatch = new SpannableString(questionString);
	    		spannableMatch.setSpan(robotSpan, 0, questionString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    		viewHolder.contentTextView.append(spannableMatch);
	    		
	    		startIndex = robotMatcher.end();

            }
            
            // With no match, the whole message after the prefix is shown as plain text.
            if(!matchFlagBoolean)
            {
            	viewHolder.contentTextView.setText(robotMessageString);
            }
            
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{// 文本消息
			// 匹配正常文本格式
			String emotionText = KFExpressionUtil.CNtoFace(m_context, entity.getContent());
			// Matches emotion names zaltetro_f000 to zaltetro_f099 and zaltetro_f100 to zaltetro_f105.
			String regex = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-5]";

			try
			{// 不包含表情文字正则匹配失败
				// If expression parsing throws, the text stays empty from the reset above and the
				// exception is only printed.
				SpannableString spannableString = KFExpressionUtil.getExpressionString(m_context, emotionText, regex);
				
				viewHolder.contentTextView.setText(spannableString);

			}
			catch (Exception e)
			{
				e.printStackTrace();					
			}
			
			// 匹配清除链接
			viewHolder.contentTextView.setAutoLinkMask(0);
			// 匹配http网址链接
			Pattern urlsPattern = Pattern.compile("[http|https]+[://]+[0-9A-Za-z:/[-]_#[?][=][.][&]]*");
			// Builds the app's URL scheme followed by /?zaltetro_uid=. Linkify puts this string in
			// front of each matched URL that does not already start with it, and the transform
			// filter passes the match through unchanged.
			String urlsScheme = String.format("%s/?%s=", KFUtils.getUrlScheme(m_context), "zaltetro_uid");
			Linkify.addLinks(viewHolder.contentTextView, urlsPattern, urlsScheme, null, new Linkify.TransformFilter()
			{

				@Override
				public String transformUrl(Matcher match, String url)
				{
					return match.group(0);
				}
			});
			// Email and phone auto-linking is switched back on once the custom URL links are
			// added.
			viewHolder.contentTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			
		}

		// Tapping anywhere else on the row also hides the keyboard and the activity's panels.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 隐藏输入法
				KFUtils.showSysSoftKeybord(m_context, false);
				
				// 隐藏表情，和其它view
				((KFChatActivity) m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity) m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}

		});

		return convertView;
	}

	/**
	 * Plays one voice file through the shared player. Any exception, such as from a missing path,
	 * is printed and dropped.
	 */
	private void playMusic(String voiceFilePath)
	{
		try
		{
			// Builds a new player when releaseMediaPlayer has set the field to null.
			if (m_mediaPlayer == null)
			{// 创建对象
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setOnErrorListener(this);
			}

			if (m_mediaPlayer.isPlaying())
			{
				m_mediaPlayer.stop();
			}

			// reset returns a player that has played before to its idle state, which setDataSource
			// requires.
			m_mediaPlayer.reset();// 把各项参数恢复到初始状态
			m_mediaPlayer.setDataSource(voiceFilePath);

			m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer player)
				{
					player.start();
					// When playback ends the bubble animation is stopped, its icon reset to the
					// idle drawable, and the next tap plays again.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							if (m_changeVoiceImage != null)
							{
								m_changeVoiceImage.stop();
								m_changeVoiceImage = null;
							}
						}
					});
				}

			});

			// Playback starts only in onPrepared, once the asynchronous prepare finishes.
			m_mediaPlayer.prepareAsync();// 进行缓冲
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 释放播放器，页面销毁时调用
	public void releaseMediaPlayer()
	{
		if (m_mediaPlayer != null)
		{
			// Setting the field to null afterwards lets a later playMusic build a fresh player.
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}

	/**
	 * Logs the error codes and resets the shared player. Returning false tells MediaPlayer the
	 * error was not handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		KFLog.d("mediaplayer error what:" + what + " extra:" + extra);
		m_mediaPlayer.reset();// 把各项参数恢复到初始状态
		return false;
	}

	/**
	 * Cycles a bubble's icon through three playing frames once a second. It reschedules itself on
	 * the bubble's view until stop removes the callback and restores the idle icon.
	 */
	private final class ChangeImage implements Runnable
	{
		private TextView mTextView;
		/**
		 * Picks the icon side: left for received messages, right for sent ones.
		 */
		private Boolean isSend;
		private int currentImg;

		ChangeImage(TextView tv, Boolean isTo, int currentImg)
		{
			mTextView = tv;
			isSend = isTo;
			this.currentImg = currentImg;
		}

		public TextView getView()
		{
			return mTextView;
		}

		public void run()
		{
			if (!isSend)
			{
				// currentImg % 3 + 1, starting from the 1 that both callers pass, gives frames 2,
				// 3, 1, 2 and so on.
				mTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable(
						"zaltetro_chatfrom_voice_playing_f" + (currentImg++ % 3 + 1)), 0, 0, 0);
			}
			else
			{ // 发送消息
				mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable(
						"zaltetro_chatto_voice_playing_f" + (currentImg++ % 3 + 1)), 0);
			}

			mTextView.postDelayed(this, 1000);
		}

		public void stop()
		{
			mTextView.removeCallbacks(this);
			if (!isSend)
			{// 消息来源方
				mTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable(
						"zaltetro_chatfrom_voice_playing"), 0, 0, 0);
			}
			else
			{// 消息投递方
				mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable(
						"zaltetro_chatto_voice_playing"), 0);
			}
		}
	}

	/**
	 * Views looked up once per inflated row; the send-only or receive-only fields stay null in the
	 * other layout.
	 */
	static class ViewHolder
	{
		public TextView timestampTextView;
		// 访客和客服头像
		public ImageView avatarImageView;
		public TextView agentnicknameTextView;
		// 文本
		public TextView contentTextView;
		// 图片
		public ImageView contentImageView;
		// 语音气泡
		public TextView contentVoiceTextView;
		// 语音时长
		public TextView voiceLengthTextView;
		// 消息发送进度
		public ProgressBar contentTextSendProgressBar;
		// 消息错误状态
		public ImageView contentTextSendErrorImageView;
		// 是否是发送消息
		public boolean isSend = true;

	}
	
	/**
	 * Link for one robot question. Ids 01, 02 and 03 start the robot session, route to human
	 * service and open leave-message. Any other id asks the robot for that question's answer and
	 * adds the question to the chat.
	 */
	private class CustomizedClickableSpan extends ClickableSpan
	{
		String qid;
		String question;
		
		public CustomizedClickableSpan(String qid, String question)
		{
			super();
			this.qid = qid;
			this.question = question;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			// Draws in the text's link color with an underline, so questions look like links.
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget)
		{			
			if(qid.equals("01"))
			{// 机器人
				// 机器人加入会话邀请
				KFAPIs.robotJoinChat(m_workgroupName, m_context);
				// The helper returns a string resource id, which Context.getString turns into the
				// text added to the chat.
				String getdefaultString = m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_robot_get_default"));
				((KFChatActivity)m_context).appendMessage(getdefaultString, true);
			}
			else if(qid.equals("02"))
			{
				// 转人工服务
				KFAPIs.joinChatSession(m_workgroupName, XmppTag.getInstance(m_context).getNickname(), m_context);
				String isroutinghumanservice = m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_robot_is_routing_human_service"));
				((KFChatActivity)m_context).appendMessage(isroutinghumanservice, true);
			}
			else if(qid.equals("03"))
			{
				((KFChatActivity)m_context).goLeaveMessage();
			}
			else
			{				
				KFAPIs.robotQueryAnswer(m_workgroupName, qid, m_context);
				
				// 显示用户的问题
				((KFChatActivity)m_context).appendMessage(question, true);
			}
		}		
	}
}
