/*
 * Turns each [img src=name/] tag in the text into an ImageSpan of the app drawable with that name
 * before passing the text to TextView. A tag that names no drawable stays as plain text.
 */
package calsadex.android.NimbusCore.UI;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that shows the drawables its text names inline: each [img src=name/] in the text is
 * drawn as the drawable called name.
 */
public class TextViewWithImages extends TextView
{
    /**
     * The lazy +? still takes the whole name because /] must follow it directly.
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("\\[img src=([a-zA-Z0-9_]+?)/\\]");

    public TextViewWithImages(Context context)
    {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // A null text becomes an empty spannable, and each span covers the whole tag, so the image
        // is drawn in place of the tag's characters.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
        Matcher matcher = IMAGE_TAG.matcher(spannable);
        while (matcher.find())
        {
            int id = getContext().getResources().getIdentifier(matcher.group(1), "drawable", getContext().getPackageName());
            // getIdentifier gives 0 when no drawable has that name.
            if (id != 0)
                spannable.setSpan(new ImageSpan(getContext(), id), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The buffer type is forced to SPANNABLE whatever the caller asked for, so the spans are
        // kept.
        super.setText(spannable, BufferType.SPANNABLE);
    }
}
