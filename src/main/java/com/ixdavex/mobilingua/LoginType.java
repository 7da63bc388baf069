package com.ixdavex.mobilingua;

/**
 * How the user signs in. Passed to LoginEmailActivity as a Serializable extra.
 */
public enum LoginType {
    Email, Facebook, Google
}
