package com.sollario.golfermagazine;

import com.sollario.captcha.Captcha;

/**
 * The registration screen of this build: the Captcha base's own form (email, postcode, Terms).
 */
public class Golfer_Captcha extends Captcha {
}
