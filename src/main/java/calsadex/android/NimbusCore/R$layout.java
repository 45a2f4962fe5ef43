package calsadex.android.NimbusCore;

public abstract class R$layout
{
    public static final int error_dialog = 2131296302;
}
