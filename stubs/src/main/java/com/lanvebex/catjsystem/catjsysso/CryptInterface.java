// Stand-in for the web framework's CryptInterface: what crypts the tokens of the login servlet.
package com.lanvebex.catjsystem.catjsysso;

public interface CryptInterface
{
    String crypt(String text);

    String uncrypt(String text);
}
