package data;

import interfaces.BaseRequestData;

/**
 * An advertisement answer of the back end (Core.advertisment); nothing reads its content.
 */
public class PAdv extends BaseRequestData {
}
