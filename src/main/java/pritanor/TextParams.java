package pritanor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a text object shows: the text, its colour, its size in sp and its typeface index
 * (see getTypeface).
 */
public class TextParams implements Parcelable
{

	/**
	 * Matches the four cases of getTypeface.
	 */
	public static final int TYPEFACE_COUNT = 4;

	public String text = "";
	public int color = Color.BLACK;
	/**
	 * Size in sp; TextObject turns it into frame pixels.
	 */
	public float size = 40;
	public int typeface = 0;

	public TextParams()
	{
	}

	public TextParams(String text, int color, float size, int typeface)
	{
		this.text = text;
		this.color = color;
		this.size = size;
		this.typeface = typeface;
	}

	/**
	 * Typeface of an index: 0 default, 1 sans serif, 2 serif, 3 monospace; any other gives the
	 * default.
	 */
	public static Typeface getTypeface(int index)
	{
		switch (index)
		{
		case 1:
			return Typeface.SANS_SERIF;
		case 2:
			return Typeface.SERIF;
		case 3:
			return Typeface.MONOSPACE;
		default:
			return Typeface.DEFAULT;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in createFromParcel.
		dest.writeString(text);
		dest.writeInt(color);
		dest.writeFloat(size);
		dest.writeInt(typeface);
	}

	public static final Parcelable.Creator<TextParams> CREATOR = new Parcelable.Creator<TextParams>()
	{
		@Override
		public TextParams createFromParcel(Parcel in)
		{
			TextParams p = new TextParams();
			p.text = in.readString();
			p.color = in.readInt();
			p.size = in.readFloat();
			p.typeface = in.readInt();
			return p;
		}

		@Override
		public TextParams[] newArray(int size)
		{
			return new TextParams[size];
		}
	};
}
