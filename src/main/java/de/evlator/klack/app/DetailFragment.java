/*
 * Shows a web page in a retained fragment and, four seconds after each resume or each time it
 * becomes visible again, swaps itself for a ProgramFragment held by the same fragment manager.
 * onCreateView inflates the web view layout and, when a saved bundle exists, restores the web view
 * history from it. On success it sets a flag that tells the next onResume to skip reloading the
 * page, and onSaveInstanceState writes that history back into the bundle. The swap either shows an
 * existing ProgramFragment or adds a new one to the main frame, and in both cases it hides this
 * fragment.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.evlator.util.Log;

import evlator.klack.base.R;

public class DetailFragment extends Fragment {
    
    /**
     * Set only in onCreateView when restoreState returned a non-null result, and cleared in the
     * next onResume, so it suppresses exactly one page load.
     */
    private boolean aStateRestored;
    
    public DetailFragment() {
        super();
        // Keeps this instance alive across activity recreation, so the restore flag survives a
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pSavedInstanceState) {
        
        Log.d(this, ".onCreateView(..., ..., " + (pSavedInstanceState != null) + ")");
        
        final View vView = pInflater.inflate(R.layout.webview, pParent, false);
        
        if (pSavedInstanceState != null) {
            
            final WebView vWebView = de.evlator.klack.ui.WebView.getWebView(vView);
            if (vWebView != null) {
                // restoreState returns null when the bundle holds no usable web view state, so the
                // flag becomes true only when history was really restored.
                aStateRestored = vWebView.restoreState(pSavedInstanceState) != null;
            }
        }
        
        return vView;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Log.d(this, ".onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // This runs on every resume, so coming back to this fragment reloads the page, unless the
        // web view state was just restored.
        if (!aStateRestored) {
            de.evlator.klack.ui.WebView.loadUrl(getView(), ("http://m.app.example/sendungsdetails/5950016"));
        }
        // Reset after the check so that any later resume, for example on returning from another
        // activity, loads the page again.
        aStateRestored = false;
        
        // after 4 seconds switch over to the program fragment
        getView().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                
                // Four seconds may pass before this runs, so no transaction is started unless the
                // fragment is still resumed at that moment.
                if (isResumed()) {
                    
                    final FragmentManager vFragmentManager = getFragmentManager();
                    if (vFragmentManager != null) {
                        final FragmentTransaction vFragmentTransaction = vFragmentManager.beginTransaction();
                        if (vFragmentTransaction != null) {
                            ProgramFragment vProgramFragment = null;
                            // The first ProgramFragment found is reused, so repeated swaps do not
                            // pile up new instances in the container.
                            for (final Fragment vFragment : vFragmentManager.getFragments()) {
                                if (vFragment instanceof ProgramFragment) {
                                    vProgramFragment = (ProgramFragment)vFragment;
                                    break;
                                }
                            }
                            if (vProgramFragment != null) {
                                // Reuses the existing program fragment: shows it and hides this
                                // one in a single transaction, with the move animations given for
                                // enter and exit and again for their pop counterparts.
                                vFragmentTransaction.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out, R.anim.fragment_move_in, R.anim.fragment_move_out).show(vProgramFragment).hide(DetailFragment.this).commit();
                            } else {
                                // On the first swap a new ProgramFragment is added to the main
                                // frame while this fragment stays added but hidden, which is why
                                // onHiddenChanged fires when it is shown again.
                                vFragmentTransaction.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out).add(R.id.mainframe, new ProgramFragment()).hide(DetailFragment.this).commit();
                            }
                        }
                    }
                    
                }
            }
        }, 4000);
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        
        // Writes the web view history into the same bundle that onCreateView later passes to
        // restoreState.
        final WebView vWebView = de.evlator.klack.ui.WebView.getWebView(getView());
        if (vWebView != null) {
            vWebView.saveState(pOutState);
        }
    }

    @Override
    public void onHiddenChanged(boolean pHidden) {
        super.onHiddenChanged(pHidden);
        
        // Only the change to visible schedules the swap; hiding does nothing. The runnable repeats
        // the one in onResume, so any change must be made in both places.
        if (!pHidden) {

            // when shown again switch over to the program fragment after 4 seconds
            getView().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    
                    if (isResumed()) {
                        
                        final FragmentManager vFragmentManager = getFragmentManager();
                        if (vFragmentManager != null) {
                            final FragmentTransaction vFragmentTransaction = vFragmentManager.beginTransaction();
                            if (vFragmentTransaction != null) {
                                ProgramFragment vProgramFragment = null;
                                for (final Fragment vFragment : vFragmentManager.getFragments()) {
                                    if (vFragment instanceof ProgramFragment) {
                                        vProgramFragment = (ProgramFragment)vFragment;
                                        break;
                                    }
                                }
                                if (vProgramFragment != null) {
                                    vFragmentTransaction.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out, R.anim.fragment_move_in, R.anim.fragment_move_out).show(vProgramFragment).hide(DetailFragment.this).commit();
                                } else {
                                    vFragmentTransaction.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out).add(R.id.mainframe, new ProgramFragment()).hide(DetailFragment.this).commit();
                                }
                            }
                        }
                        
                    }
                }
            }, 4000);
            
        }
    }
    
}
