// Stand-in for the host platform's API: string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
