package j5;

import android.os.Bundle;

public class e_2 implements a_2 {
    public final c5.a_2 a;

    public e_2(c5.a_2 connector) {
        this.a = connector;
    }

    @Override
    public void a(String name, Bundle params) {
        // Every call forwards the fixed tag "clx" ahead of the name and params.
        a.a("clx", name, params);
    }
}
