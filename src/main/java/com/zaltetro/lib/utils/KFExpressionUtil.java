/*
 * Converts bracketed face names into face drawable names, and renders such names as inline images.
 * The order of the zaltetro_face_names string array fixes the mapping: entry i becomes zaltetro_f
 * followed by i padded to three digits.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：[微笑] 等中文表情名与 zaltetro_f000 ... zaltetro_f105 之间的转换
 */
public class KFExpressionUtil {

	// 中文表情名转为表情图片名
	public static String CNtoFace(Context context, String text) {
		String[] faceNames = context.getResources().getStringArray(context.getResources()
				.getIdentifier("zaltetro_face_names", "array", context.getPackageName()));
		for (int i = 0; i < faceNames.length; i++) {
			// For example, the fifth name (i = 4) in brackets becomes zaltetro_f004. Locale.ROOT
			// keeps the digits ASCII.
			text = text.replace("[" + faceNames[i] + "]", String.format(Locale.ROOT, "zaltetro_f%03d", i));
		}
		return text;
	}

	// 把匹配regex的表情图片名显示为图片
	public static SpannableString getExpressionString(Context context, String text, String regex) {
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			int resId = KFResUtil.getResofR(context).getDrawable(matcher.group());
			// 0 means no drawable has that name, so the text is left as it is.
			if (resId != 0) {
				Drawable drawable = context.getResources().getDrawable(resId);
				// An ImageSpan needs bounds to be drawn; the intrinsic size keeps the image at its
				// own size.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				spannableString.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
}
