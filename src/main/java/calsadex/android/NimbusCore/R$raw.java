package calsadex.android.NimbusCore;

public abstract class R$raw
{
    public static final int isrgrootx1 = 2131427329;
}
