package JalvaNix;

public class EcKeyParameters {
    private String curveOid;
    private byte[] publicPoint;

    public void setCurveOid(String curveOid) {
        this.curveOid = curveOid;
    }

    public void setPublicPoint(byte[] publicPoint) {
        this.publicPoint = publicPoint;
    }
}
