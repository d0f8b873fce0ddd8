/*
 * Turns shared, selected or searched text into a chain of Android choosers that open a link, share
 * it, search it, rescan the search and look up its domain. The single activity does all its work
 * in onCreate and always finishes there. The string extra "RECURS" records which step of the chain
 * an intent belongs to, so when a chooser routes a VIEW intent back here the switch picks the next
 * step. Every query built for a search is passed through sanitizeQuery before being appended to
 * the R.string.q1 prefix.
 */
package com.zensaTro.neolinker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

public class MainActivity extends Activity {

    //reformat url (multiple lines,URL)
    private static String sanitizeQuery( String Q ) {
        // Percent signs, spaces, ampersands, hashes, pluses and question marks are escaped, newlines
        // become dots, and double quotes are removed, so multi-line shared text still forms a single
        // URI query. Slashes and colons stay, so a searched link keeps its domain for the "4" step.
        return Q.replace( "%", "%25" ).replace( " ", "%20" ).replace( "\n",".").replace( "\"","" )
                .replace( "&", "%26" ).replace( "#", "%23" ).replace( "+", "%2B" ).replace( "?", "%3F" );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // While no branch reassigns it, intent and getIntent() are the same object; only the SEND
        // branch replaces intent, with the outgoing VIEW intent.
        Intent intent=getIntent();
        if(intent!=null && intent.getAction()!=null)
            if( intent.getAction().equals(Intent.ACTION_SEND)) {

                Uri uri=null;
                String lnk=intent.getStringExtra(Intent.EXTRA_TEXT);
                if( lnk!=null ){
                    int ssp=lnk.toLowerCase().indexOf("http");
                    if(ssp!=-1) {
                        String url = lnk.substring(ssp);
                        // Whitespace is normalised to spaces first, so a tab or newline also ends
                        // the link.
                        ssp = url.replaceAll("\\s", " ").indexOf(" ");
                        uri = Uri.parse( ssp!=-1 ? url.substring(0, ssp) : url );
                    }
                }
                // A SEND that already carries RECURS skips opening the link and falls to the
                // search branch below, which ends the loop between this step and the "+" step.
                if( uri!=null && intent.getStringExtra("RECURS")==null ) {
                    intent=new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType( uri, "text/plain" );
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY );
                    // A non-empty subject is stored as RECURS so the default case can later search
                    // it; otherwise "1" makes the next step search the link itself.
                    if(getIntent().getStringExtra(Intent.EXTRA_SUBJECT)!=null && getIntent().getStringExtra(Intent.EXTRA_SUBJECT).length()>0)
                        intent.putExtra("RECURS",getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
                    else
                        intent.putExtra("RECURS", "1" );
                    startActivity(Intent.createChooser(intent, (lnk)));
                }
                else {
                    // The subject is preferred over the text as the search query; with neither
                    // present an error toast is shown.
                    if ( intent.getStringExtra(Intent.EXTRA_SUBJECT) != null ) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType( Uri.parse( getString(R.string.q1)+sanitizeQuery(intent.getStringExtra(Intent.EXTRA_SUBJECT)) ),"text/plain" );
                        intent2.putExtra("RECURS", "2" );
                        startActivity(Intent.createChooser(intent2, getString(R.string.i1)+intent.getStringExtra(Intent.EXTRA_SUBJECT)) );
                    }
                    else if (intent.getStringExtra( Intent.EXTRA_TEXT ) != null ) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType( Uri.parse(getString(R.string.q1)+sanitizeQuery(intent.getStringExtra(Intent.EXTRA_TEXT)) ),"text/plain" );
                        intent2.putExtra("RECURS", "2" );
                        startActivity( Intent.createChooser(intent2, getString(R.string.i1)+intent.getStringExtra(Intent.EXTRA_TEXT)) );
                    }
                    else
                        Toast.makeText( this, getString(R.string.error),Toast.LENGTH_LONG ).show();
                }
            }
            else if( intent!=null &&  intent.getAction().equals( Intent.ACTION_VIEW ) && intent.getData()!=null ) {

                Intent intent2 = new Intent();
                // RECURS marks the step of the chooser chain this intent comes from
                switch( getIntent().getStringExtra("RECURS") == null ? "0" : getIntent().getStringExtra("RECURS") ){
                    // A plain VIEW without RECURS, such as a link opened from another app, is
                    // offered again to a view chooser, with the next step set to sharing.
                    case "0" :
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData( intent.getData() );
                        intent2.putExtra("RECURS", "+" );
                        startActivity( Intent.createChooser( intent2, "www: "+intent.getData().toString().replace("%20"," ")) );
                        break;

                    // The viewed link is re-offered as shared text tagged "1", which leads back to
                    // the SEND branch and then to the "1" step.
                    case "+" :
                        intent2.setAction( Intent.ACTION_SEND );
                        intent2.setType("text/plain");
                        intent2.putExtra("RECURS", "1" );
                        intent2.putExtra(Intent.EXTRA_TEXT, intent.getDataString() );
                        startActivity(Intent.createChooser( intent2, "Share: "+intent.getData().toString().replace("%20"," ")) );
                        break;

                    case "1" : // obtain search query
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData( Uri.parse( getString(R.string.q1)+sanitizeQuery(intent.getData().toString()) ) );
                        intent2.putExtra("RECURS", "2" );
                        startActivity(Intent.createChooser( intent2, getString(R.string.i1)+intent.getData().toString().replace("%20"," ") ));
                        break;

                    case "2": // JUMP TO SCANNER1
                        intent2.setAction(Intent.ACTION_VIEW);
                        // The R.string.j1 text in the search URL is swapped for the gibiru.com
                        // results path; if the URL lacks that text it is passed on unchanged.
                        intent2.setData(Uri.parse(intent.getData().toString().replace(getString(R.string.j1),"gibiru.com/results.html")));
                        intent2.putExtra("RECURS", "4" );
                        startActivity( Intent.createChooser (intent2, "GIBIRU: "+intent2.getData().toString().replace("%20"," ")) );
                        break;

                    case "4": // JUMP TO SCANNER2
                        intent2.setAction(Intent.ACTION_VIEW);
                        if(intent.getDataString()!=null && intent.getDataString().split("/").length>5) {
                            intent2.setData(Uri.parse("https://www.virustotal.com/gui/domain/" + intent.getDataString().split("/")[5] + "/relations"));
                            intent2.putExtra("RECURS", "5" );
                            startActivity( Intent.createChooser (intent2, "VIRUSTOTAL: "+intent.getDataString().split("/")[5]) );
                        }
                    break;

                  default :
                    // RECURS is never null here because null maps to "0". One-character values
                    // such as "5" end the chain, while a longer stored subject is searched.
                    if( getIntent().getStringExtra("RECURS").length()>1 ) {
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(getString(R.string.q1)+sanitizeQuery(getIntent().getStringExtra("RECURS"))));
                        intent2.putExtra("RECURS", "2");
                        startActivity(Intent.createChooser(intent2, getString(R.string.i1)+getIntent().getStringExtra("RECURS").replace("%20"," ")));
                    }
                 break;
                }
            }
            else if( Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1 && intent!=null &&
                intent.getAction().equals( Intent.ACTION_PROCESS_TEXT ) && intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)!=null && getIntent().getStringExtra("RECURS")==null ) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(getString(R.string.q1)+sanitizeQuery(intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)) ));
                intent2.putExtra("RECURS", "2" );
                startActivity( Intent.createChooser(intent2, getString(R.string.i1)+intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)) );
            }
            else if( intent != null && intent.getAction().equals(Intent.ACTION_WEB_SEARCH) && intent.getStringExtra("query")!=null && getIntent().getStringExtra("RECURS") == null ) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(getString(R.string.q1)+sanitizeQuery(intent.getStringExtra("query"))));
                intent2.putExtra("RECURS", "2" );

                startActivity(Intent.createChooser(intent2, getString(R.string.i1)+intent.getStringExtra("query")));
            }

            // The toast shows on every path, including when nothing was started, and sits at the
            // top end of the screen.
            Toast toast = Toast.makeText(this, "avoid: Open with ... \n\t\t<always>", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.END, 0, 0 );
            toast.show();
        // The activity has no UI of its own, so it always closes after handing off.
        finish();
    }//onCreate
}
