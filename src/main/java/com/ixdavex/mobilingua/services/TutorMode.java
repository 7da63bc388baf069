/*
 * Lists the tutor's modes: recognition, cards and crossword.
 */
package com.ixdavex.mobilingua.services;

public enum  TutorMode
{
    Recognition,            // изучение
    Cards,
    Crossword,
}
