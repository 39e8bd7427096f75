package c0;

public class j_2 {
    static boolean[] a = new boolean[3];

    // Pins a MATCH_PARENT widget straight to the container's edges when the container does not wrap its content.
    static void a(f_2 container, b0.d_2 system, e_2 widget) {
        // Both axes start at -1. Each is set to 2 only when that axis gets pinned below.
        widget.n = -1;
        widget.o = -1;
        if (container.S[0] != e_2.b_2.WRAP_CONTENT && widget.S[0] == e_2.b_2.MATCH_PARENT) {
            int left = widget.H.g;
            // Worked example: with R() at 100 and J.g at 10, right is 90.
            int right = container.R() - widget.J.g;
            widget.H.i_3 = system.q(widget.H);
            widget.J.i_3 = system.q(widget.J);
            system.f(widget.H.i_3, left);
            system.f(widget.J.i_3, right);
            widget.n = 2;
            widget.y0(left, right);
        }
        if (container.S[1] != e_2.b_2.WRAP_CONTENT && widget.S[1] == e_2.b_2.MATCH_PARENT) {
            int left = widget.I.g;
            int right = container.v() - widget.K.g;
            widget.I.i_3 = system.q(widget.I);
            widget.K.i_3 = system.q(widget.K);
            system.f(widget.I.i_3, left);
            system.f(widget.K.i_3, right);
            // L is pinned at top plus e0 only when e0 is positive or Q() returns 8.
            if (widget.e0 > 0 || widget.Q() == 8) {
                widget.L.i_3 = system.q(widget.L);
                system.f(widget.L.i_3, left + widget.e0);
            }
            widget.o = 2;
            widget.P0(left, right);
        }
    }

    /**
     * Returns true if the int param has the flag passed.
     *
     * @param value param to test
     * @param flag  flag to test
     * @return true if it has the flag
     */
    public static final boolean b(int value, int flag) {
        // Every bit of flag must be set in value. Flag 0 always matches; value 0b101 matches 0b100
        // but not 0b110.
        return (value & flag) == flag;
    }
}
