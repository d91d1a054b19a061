package commerce.kleegroup.com.iklib;

public final class R {

    private R() {}

}
