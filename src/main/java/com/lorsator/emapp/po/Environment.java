/*
 * Four fixed constants; declaration order sets ordinal(), from AWS at 0 through CN_DEV at 3.
 */
package com.lorsator.emapp.po;

public enum Environment {
    AWS,
    CN,
    AWS_DEV,
    CN_DEV
}
