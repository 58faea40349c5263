package daldanix;

/**
 * Every override returns the superclass result unchanged, so registering this hook adds no
 * behavior of its own.
 */
public class PluginPassThrough extends fe.a_2 {

    @Override
    public eq.b_2.a_2 a(eq.b_2.a_2 subscriber) {
        return super.a(subscriber);
    }

    @Override
    public eq.b_2.a_2 a(eq.b_2 onSubscribe, eq.b_2.a_2 subscriber) {
        return super.a(onSubscribe, subscriber);
    }

    @Override
    public Throwable a(Throwable original) {
        return super.a(original);
    }

    @Override
    public eq.b_2.b_3 a(eq.b_2.b_3 subscriber) {
        return super.a(subscriber);
    }

}
