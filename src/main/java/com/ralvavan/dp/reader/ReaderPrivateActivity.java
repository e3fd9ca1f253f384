package com.ralvavan.dp.reader;

/**
 * The reader as the app starts it (the app retargets the factory's Intent here).
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
