/*
 * IQ packet holding a robot answer, made of a workgroup name and the answer text. The provider
 * fills it from attributes, and the listener broadcasts it. It implements Parcelable so it can
 * travel as an Intent extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

public class RobotQueryAnswerBymsgAli extends IQ implements Parcelable
{	
	private String workgroupname;
	private String answerText;
	
	/**
	 * Reads the fields in the same order writeToParcel writes them; changing either order swaps
	 * the two values.
	 */
	public RobotQueryAnswerBymsgAli(Parcel parcel)
	{
		workgroupname = parcel.readString();
		answerText = parcel.readString();
	}
	
	public RobotQueryAnswerBymsgAli() 
	{

	}
	
    //获取workgroupname
    public String getWorkgroupname()
    {
        return workgroupname;
    }
    
    //设置workgroupname
    public void setWorkgroupname(String workgroupname)
    {
        this.workgroupname = workgroupname;
    }
    
    //获取answertext
    public String getAnswerText()
    {
        return answerText;
    }
    
    //设置answertext
    public void setAnswerText(String answertext)
    {
        this.answerText = answertext;
    }
    
    /**
     * Logs its result as a side effect every time it is called.
     */
    public String toString()
    {
        String ret = "workgroupname:" + workgroupname + " answertext:" + answerText;
        KFLog.d(ret);
        return ret;
    }
    
	/**
	 * Used by Android to rebuild instances from the broadcast Intent.
	 */
	public static final Creator<RobotQueryAnswerBymsgAli> CREATOR = new Creator<RobotQueryAnswerBymsgAli>()
	{
		public RobotQueryAnswerBymsgAli createFromParcel(Parcel parcel)
		{
			return new RobotQueryAnswerBymsgAli(parcel);
		}

		public RobotQueryAnswerBymsgAli[] newArray(int size)
		{
			return new RobotQueryAnswerBymsgAli[size];
		}
	};

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(workgroupname);
		parcel.writeString(answerText);
	}
    
	/**
	 * Returning null means serializing this IQ adds no child element.
	 */
	@Override
	public String getChildElementXML() {
		return null;
	}
}
