package com.dramevex.EZTVCommunicator;

import android.util.Base64;

class EncKey
{
    /*
     * XOR encryption/decryption algorithm.
     * Requires:
     *  s: string to encrypt/decrypt
     *  encryptNotDecrypt: true if encryption, false if decryption
     * Returns: encrypted/decrypted string
     *
     * Expected constants:
     *  IPSTREAM_KEY_SIZE: size of algorithm key
     *  iPStreamEncKey: key for algorithm
     */
    public static String scramble(String s, boolean encryptNotDecrypt) throws Exception
    {
        int IPSTREAM_KEY_SIZE = 14;
        String iPStreamEncKey = "";

        if (s.isEmpty())
        {
            return "";
        }

        int slen = s.length();

        StringBuilder ret = new StringBuilder(s);

        int key = 0;

        for (int i = 0; i < slen; i++)
        {
            char ch = s.charAt(i);

            char a = iPStreamEncKey.charAt(key++);

            ch ^= a;

            ret.setCharAt(i, ch);

            if (key == IPSTREAM_KEY_SIZE) key = 0;
        }

        if (encryptNotDecrypt)
        {

            String tmp = ret.toString();
            return Base64.encodeToString(tmp.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        }
        else
        {
            return ret.toString();
        }
    }
}
