package c0;

public class k_2 extends i {

    private int F0 = 0;
    private int G0 = 0;
    private int H0 = 0;
    private int I0 = 0;
    private int J0 = 0;
    private int K0 = 0;
    private int L0 = 0;
    private int M0 = 0;
    private boolean N0 = false;
    private int O0 = 0;
    private int P0 = 0;
    protected d0.b_2.a_2 Q0 = new d0.b_2.a_2();
    d0.b_2.b_3 R0 = null;

    @Override
    public void c(f_2 container) {
        // The container argument is ignored.
        c1();
    }

    public void c1() {
        // Only the first E0 slots of D0 are visited, and null slots are skipped.
        for (int i = 0; i < E0; i++) {
            e_2 widget = D0[i];
            if (widget != null) {
                widget.E0(true);
            }
        }
    }

    public boolean d1() {
        return N0;
    }

}
