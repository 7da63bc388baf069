/*
 * Holds one example sentence and its translation. PrincetonDictionary passes null for the
 * translation.
 */
package com.ixdavex.mobilingua.lookup.data;

public class LookupExample {

    private String example;
    private String exampleTr;

    public LookupExample(String example, String exampleTr) {
        this.example = example;
        this.exampleTr = exampleTr;
    }

    public String getExample() {
        return example;
    }

    public String getExampleTr() {
        return exampleTr;
    }
}
