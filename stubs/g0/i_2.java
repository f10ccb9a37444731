package g0;

import java.io.IOException;

/**
 * Stand-in for a media player library's codec-adapter factory, which is not served here.
 */
public interface i_2 {
    j_2 r(h_2 configuration) throws IOException;
}
