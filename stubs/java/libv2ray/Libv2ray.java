// Stand-in for the libv2ray core (a native Go library, not served in a registry).
package libv2ray;

public class Libv2ray {
    public static V2RayPoint newV2RayPoint() {
        return new V2RayPoint();
    }
}
