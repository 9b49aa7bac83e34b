/*
 * A logging contract with error, debug, warn and info levels, each taking a message plus extra
 * objects. warn also has an overload that takes a Throwable.
 */
package com.zaldevik.bl;

public interface LogFacade {

    void error(String error, Object... objects);

    void debug(String debug, Object... objects);

    void warn(String warn, Object... objects);

    void warn(String warn, Throwable th);

    void info(String info, Object... objects);

}
