package calsadex.android.NimbusCore;

public abstract class R$id
{
    public static final int errorDetails = 2131165333;
    public static final int message = 2131165380;
    public static final int moreInfo = 2131165382;
}
